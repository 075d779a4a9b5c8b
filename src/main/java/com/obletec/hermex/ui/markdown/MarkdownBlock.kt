/*
 * Models Markdown as a closed set of block kinds: quotes nest blocks recursively, headings,
 * paragraphs and table cells carry inline content, and lists carry items.
 */
package com.obletec.hermex.ui.markdown

/** A flow-level Markdown block. */
sealed interface MarkdownBlock {
    data class Heading(val level: Int, val inlines: List<MarkdownInline>) : MarkdownBlock
    data class Paragraph(val inlines: List<MarkdownInline>) : MarkdownBlock
    data class CodeBlock(
        val language: String,
        val code: String,
    ) : MarkdownBlock
    data class ListBlock(
        val start: Int?,
        val items: List<MarkdownListItem>,
        val tight: Boolean,
    ) : MarkdownBlock
    data class Quote(val blocks: List<MarkdownBlock>) : MarkdownBlock
    data class Table(
        val header: List<MarkdownCell>,
        val rows: List<List<MarkdownCell>>,
    ) : MarkdownBlock
    /**
     * Carries no data, so a single shared instance stands for every rule.
     */
    data object Rule : MarkdownBlock
}
