package com.obletec.hermex.data

/** One page of the session listing plus its continuation cursor. */
data class SessionPage(
    val rows: List<Session>,
    /** total matching sessions when reported; null when absent. */
    val total: Int? = null,
    val hasMore: Boolean = false,
    val nextOffset: Int = 0,
    val returnedCount: Int = rows.size
)
