/*
 * One staged file with its name, MIME type and bytes, plus a random UUID id.
 */
package com.obletec.hermex

import java.util.UUID

data class Attachment(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
