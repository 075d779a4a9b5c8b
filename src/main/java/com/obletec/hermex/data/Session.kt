package com.obletec.hermex.data

/**
 * Only id is required; every other field has a default, with profile falling back to "default" and
 * lastActive to 0.0.
 */
data class Session(
    val id: String,
    val profile: String = "default",
    val title: String = "",
    val preview: String = "",
    val messageCount: Int = 0,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val running: Boolean = false,
    val cwd: String = "",
    val lastActive: Double = 0.0,
    val model: String = "",
    /** whether the session is marked as unread */
    val unread: Boolean = false,
    /** id of the project (group) this chat belongs to, or null when it has none */
    val projectId: String? = null
)
