package com.obletec.hermex.data

import android.util.Base64

private class HermesClientUploadAttachmentData(
    private val mimeType: String,
    private val bytes: ByteArray
) {
    /**
     * NO_WRAP keeps the Base64 on one line, which a data URI needs.
     */
    operator fun invoke() =
        "data:$mimeType;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
