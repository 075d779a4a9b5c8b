package com.obletec.hermex.data

/**
 * Browser Use session material. [toString] shows only the provider, never the user id or
 * refresh token.
 */
data class BrowserCredential(
    val provider: String,
    val userId: String,
    val refreshToken: String
) {
    /**
     * Replaces the data-class toString, which would print every property.
     */
    override fun toString() = "BrowserCredential(provider=$provider)"
}
