package com.obletec.hermex.data

/**
 * Reasons for reporting content. [code] is the machine-readable identifier;
 * [label] is shown to the user as the human-readable option.
 */
enum class ReportReason(val code: String, val label: String) {
    /**
     * Each code is the constant name in lowercase; keep new entries in that form.
     */
    UNSAFE_CONTENT("unsafe_content", "Unsafe content"),
    HARASSMENT("harassment", "Harassment"),
    SEXUAL_CONTENT("sexual_content", "Sexual content"),
    CHILD_SAFETY("child_safety", "Child safety"),
    MISLEADING_CONTENT("misleading_content", "Misleading content"),
    PRIVACY("privacy", "Privacy"),
    OTHER("other", "Other"),
}
