package com.obletec.hermex.ui.markdown

/** One table cell. */
data class MarkdownCell(
    val inlines: List<MarkdownInline>,
    val alignment: MarkdownAlignment = MarkdownAlignment.LEFT,
)
