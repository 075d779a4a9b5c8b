package com.obletec.hermex.ui.markdown

/** An inline Markdown node: text and its emphasis, code, links and images, and hard breaks. */
sealed interface MarkdownInline {
    data class Text(val value: String) : MarkdownInline
    data class Strong(val children: List<MarkdownInline>) : MarkdownInline
    data class Emphasis(val children: List<MarkdownInline>) : MarkdownInline
    data class Strike(val children: List<MarkdownInline>) : MarkdownInline
    data class Code(val value: String) : MarkdownInline
    data class Link(val destination: String, val children: List<MarkdownInline>) : MarkdownInline
    data class Image(val destination: String, val alt: String) : MarkdownInline
    data object Break : MarkdownInline
}
