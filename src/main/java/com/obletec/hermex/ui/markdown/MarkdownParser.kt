/*
 * Turns markdown text into the MarkdownBlock and MarkdownInline tree, using a commonmark parser
 * with the table, strikethrough and task-list extensions. parse hands the parsed Document to
 * blocks, which maps each child through block. Blocks that hold text call inlines, which maps each
 * child through inline and then joins adjacent text runs. Link and image destinations go through
 * safeDestination, and a rejected one falls back to its text. Unrecognised nodes are never
 * dropped: block and inline both recurse into their children.
 */
package com.obletec.hermex.ui.markdown

import java.net.URI
import org.commonmark.Extension
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Document
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.LinkReferenceDefinition
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Parses markdown text into a block/inline tree. Raw HTML is kept as plain text (never
 * interpreted), link/image destinations are allowlisted against safe schemes, and the parser
 * runs with bounded nesting depth.
 */
object MarkdownParser {
    private val extensions: List<Extension> = listOf(
        TablesExtension.create(),
        StrikethroughExtension.create(),
        TaskListItemsExtension.create(),
    )

    /**
     * The limits of 32 open block parsers and 32 levels of inline nesting bound how deeply quotes,
     * lists and emphasis are nested while parsing.
     */
    private val parser: Parser = Parser.builder()
        .extensions(extensions)
        .maxOpenBlockParsers(32)
        .maxInlineNesting(32)
        .build()

    fun parse(text: String): List<MarkdownBlock> =
        blocks(parser.parse(text))

    private fun blocks(parent: Node): List<MarkdownBlock> =
        parent.children().flatMap { child -> block(child) }

    /**
     * Every node maps to a list, so container nodes can flatten into their children and
     * definitions or task markers can map to nothing. A fenced code language is the first word of
     * the info string, so "kotlin title=x" gives "kotlin". Indented code gets an empty language.
     * An ordered list with no start number starts at 1.
     */
    private fun block(node: Node): List<MarkdownBlock> = when (node) {
        is Paragraph -> listOf(MarkdownBlock.Paragraph(inlines(node)))
        is Heading -> listOf(MarkdownBlock.Heading(node.level, inlines(node)))
        is FencedCodeBlock -> listOf(
            MarkdownBlock.CodeBlock(node.info.orEmpty().trim().takeWhile { !it.isWhitespace() }, node.literal ?: ""),
        )
        is IndentedCodeBlock -> listOf(MarkdownBlock.CodeBlock("", node.literal ?: ""))
        is BlockQuote -> listOf(MarkdownBlock.Quote(blocks(node)))
        is BulletList -> listOf(MarkdownBlock.ListBlock(null, listItems(node), node.isTight))
        is OrderedList -> listOf(
            MarkdownBlock.ListBlock(node.markerStartNumber ?: 1, listItems(node), node.isTight),
        )
        is TableBlock -> listOf(table(node))
        is ThematicBreak -> listOf(MarkdownBlock.Rule)
        // Raw HTML is kept as plain text only, never interpreted.
        is HtmlBlock -> listOf(MarkdownBlock.Paragraph(listOf(MarkdownInline.Text(node.literal ?: ""))))
        is LinkReferenceDefinition -> emptyList()
        is TaskListItemMarker -> emptyList()
        is Document, is ListItem -> blocks(node)
        else -> blocks(node)
    }

    /**
     * checked stays null for ordinary items and holds the marker's state for task items. The
     * marker itself disappears because block and inline both map it to an empty list.
     */
    private fun listItems(list: Node): List<MarkdownListItem> =
        list.children().filterIsInstance<ListItem>().map { item ->
            MarkdownListItem(
                blocks = blocks(item),
                checked = item.children().filterIsInstance<TaskListItemMarker>().firstOrNull()?.isChecked,
            )
        }

    private fun table(table: TableBlock): MarkdownBlock.Table {
        val sections = table.children()
        // Only the first row of the head becomes the header. A table without a head gets an empty
        // header.
        val header = sections.filterIsInstance<TableHead>()
            .flatMap { it.children() }
            .filterIsInstance<TableRow>()
            .firstOrNull()
            ?.let { cells(it) } ?: emptyList()
        // Body rows from every TableBody section are joined in document order.
        val rows = sections.filterIsInstance<TableBody>()
            .flatMap { it.children() }
            .filterIsInstance<TableRow>()
            .map { cells(it) }
        return MarkdownBlock.Table(header, rows)
    }

    private fun cells(row: TableRow): List<MarkdownCell> =
        row.children().filterIsInstance<TableCell>().map { cell ->
            MarkdownCell(
                inlines = inlines(cell),
                alignment = when (cell.alignment) {
                    // Any alignment other than CENTER or RIGHT, including none, falls through to
                    // LEFT.
                    TableCell.Alignment.CENTER -> MarkdownAlignment.CENTER
                    TableCell.Alignment.RIGHT -> MarkdownAlignment.RIGHT
                    else -> MarkdownAlignment.LEFT
                },
            )
        }

    /**
     * Merging runs after flattening, so "a", a soft break and "b" end up as one Text "a b".
     */
    private fun inlines(parent: Node): List<MarkdownInline> =
        mergeText(parent.children().flatMap { child -> inline(child) })

    private fun inline(node: Node): List<MarkdownInline> = when (node) {
        is Text -> listOf(MarkdownInline.Text(node.literal ?: ""))
        is StrongEmphasis -> listOf(MarkdownInline.Strong(inlines(node)))
        is Emphasis -> listOf(MarkdownInline.Emphasis(inlines(node)))
        is Strikethrough -> listOf(MarkdownInline.Strike(inlines(node)))
        is Code -> listOf(MarkdownInline.Code(node.literal ?: ""))
        is Link -> {
            // The children are built before the destination is checked, so an unsafe link still
            // shows its text, just without a target.
            val children = inlines(node)
            val safe = safeDestination(node.destination)
            if (safe != null) listOf(MarkdownInline.Link(safe, children)) else children
        }
        is Image -> {
            // Keep the alt text; only emit an image when the source is on the safe allowlist.
            val alt = plainText(inlines(node))
            // The alt text has already been flattened, so emphasis inside it survives only as
            // plain characters.
            val safe = safeDestination(node.destination)
            if (safe != null) listOf(MarkdownInline.Image(safe, alt)) else listOf(MarkdownInline.Text(alt))
        }
        is SoftLineBreak -> listOf(MarkdownInline.Text(" "))
        is HardLineBreak -> listOf(MarkdownInline.Break)
        // Raw inline HTML is shown as literal text, never interpreted.
        is HtmlInline -> listOf(MarkdownInline.Text(node.literal ?: ""))
        is TaskListItemMarker -> emptyList()
        else -> inlines(node)
    }

    /** Allow only http/https/mailto destinations; reject javascript:, data:, file:, etc. */
    private fun safeDestination(destination: String?): String? {
        // A null, empty or whitespace-only destination is rejected. When a destination passes, the
        // trimmed form is what gets returned.
        val trimmed = destination?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Malformed input, for example text containing spaces, makes the URI constructor throw,
        // and the destination is then rejected. A relative path has no scheme and is rejected
        // below.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> if (uri.rawAuthority.isNullOrBlank()) null else trimmed
            "mailto" -> if (uri.rawSchemeSpecificPart.isNullOrBlank()) null else trimmed
            else -> null
        }
    }

    private fun plainText(inlines: List<MarkdownInline>): String = buildString {
        // A local recursive helper that appends straight into the enclosing builder.
        fun appendInline(node: MarkdownInline) {
            when (node) {
                is MarkdownInline.Text -> append(node.value)
                is MarkdownInline.Code -> append(node.value)
                is MarkdownInline.Strong -> node.children.forEach(::appendInline)
                is MarkdownInline.Emphasis -> node.children.forEach(::appendInline)
                is MarkdownInline.Strike -> node.children.forEach(::appendInline)
                is MarkdownInline.Link -> node.children.forEach(::appendInline)
                is MarkdownInline.Image -> append(node.alt)
                // A hard break becomes one space, so the words on either side stay apart.
                MarkdownInline.Break -> append(' ')
            }
        }
        inlines.forEach { appendInline(it) }
    }

    /** Coalesces adjacent literal text into a single Text inline. */
    private fun mergeText(inlines: List<MarkdownInline>): List<MarkdownInline> {
        val merged = ArrayList<MarkdownInline>(inlines.size)
        // A null value means no text run is open. The builder is created lazily when the first
        // Text arrives.
        var pending: StringBuilder? = null
        fun flush() {
            pending?.let { merged += MarkdownInline.Text(it.toString()) }
            pending = null
        }
        for (node in inlines) {
            // Consecutive Text values are appended into the same open run.
            if (node is MarkdownInline.Text) {
                (pending ?: StringBuilder().also { pending = it }).append(node.value)
            } else {
                // The open run is emitted before the non-text node, which keeps the original
                // order.
                flush()
                merged += node
            }
        }
        // The final flush emits a text run that reaches the end of the list.
        flush()
        // Returns a read-only copy of the working list.
        return merged.toList()
    }

    /**
     * Walks the firstChild/next sibling chain into a list, so the standard collection operators
     * can be used on commonmark nodes.
     */
    private fun Node.children(): List<Node> {
        val result = mutableListOf<Node>()
        var child = firstChild
        while (child != null) {
            result += child
            child = child.next
        }
        return result
    }
}
