/*
 * Holds a profile; an omitted name falls back to id, and displayName falls back to name.
 */
package com.obletec.hermex.data

data class Profile(
    val id: String,
    val name: String = id,
    val displayName: String = name,
    val description: String = "",
    val model: String = "",
    val color: String = "",
)
