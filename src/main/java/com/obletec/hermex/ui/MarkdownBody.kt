/*
 * Turns Markdown text into Compose UI. MarkdownBody parses the text into a list of MarkdownBlock
 * values and hands it to MarkdownBlocks, which picks a composable for each block kind. Paragraphs
 * and headings go to MarkdownText, lists to MarkdownList, tables to MarkdownTable and TableRow,
 * and fenced code to CodeBlock. Quotes and list items call back into MarkdownBlocks, passing a
 * growing depth that narrows indentation past six levels. Inline content is flattened into one
 * AnnotatedString by appendMarkdown, whose nested spans and link annotations follow the inline
 * tree.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obletec.hermex.ui.markdown.MarkdownAlignment
import com.obletec.hermex.ui.markdown.MarkdownBlock
import com.obletec.hermex.ui.markdown.MarkdownCell
import com.obletec.hermex.ui.markdown.MarkdownInline

@Composable
fun MarkdownBody(text: String, modifier: Modifier = Modifier) {
    // The cache is remembered with no keys, so one instance stays with this call site and is
    // reused when the text changes.
    val renderCache = remember { MarkdownRenderCache() }
    // Parsing reruns only when the text string changes. Recompositions with the same text reuse
    // the previous block list.
    val blocks = remember(text) { renderCache.parse(text) }
    MarkdownBlocks(blocks, modifier.fillMaxWidth())
}

/**
 * depth counts the quotes and list items that enclose these blocks. tight shrinks the gap between
 * blocks from 8 dp to 4 dp and is passed as true only for the content of items in a tight list.
 */
@Composable
private fun MarkdownBlocks(blocks: List<MarkdownBlock>, modifier: Modifier = Modifier, depth: Int = 0, tight: Boolean = false) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (tight) 4.dp else 8.dp)) {
        blocks.forEachIndexed { index, block ->
            key(index, block::class) {
                when (block) {
                    is MarkdownBlock.Paragraph -> MarkdownText(block.inlines)
                    is MarkdownBlock.Heading -> {
                        // Levels 1 and 2 use title styles with fixed line heights. Every other
                        // level renders as semi-bold body text.
                        val style = when (block.level) {
                            1 -> MaterialTheme.typography.titleLarge.copy(lineHeight = 28.sp)
                            2 -> MaterialTheme.typography.titleMedium.copy(lineHeight = 24.sp)
                            else -> MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                        }
                        // The heading semantics mark this text as a heading for accessibility
                        // services. Otherwise it renders like a paragraph.
                        MarkdownText(
                            inlines = block.inlines,
                            modifier = Modifier.semantics { heading() }.padding(top = 2.dp),
                            style = style,
                        )
                    }
                    is MarkdownBlock.CodeBlock -> CodeBlock(block.language, block.code)
                    is MarkdownBlock.Quote -> {
                        // The color is read here in the composable scope because the drawBehind
                        // lambda cannot read MaterialTheme.
                        val outlineColor = MaterialTheme.colorScheme.outline
                        // drawBehind comes before padding, so the bar is drawn at the quote's left
                        // edge while the nested blocks are inset. The inset is 12 dp below depth 6
                        // and only 4 dp deeper down, so deeply nested quotes keep usable width.
                        MarkdownBlocks(
                            blocks = block.blocks,
                            modifier = Modifier
                                .fillMaxWidth()
                                .drawBehind {
                                    // A 2 dp stroke centred at x = 1 dp covers 0 to 2 dp, which
                                    // keeps the bar inside the quote's bounds.
                                    val strokeWidth = 2.dp.toPx()
                                    val x = 1.dp.toPx()
                                    drawLine(
                                        color = outlineColor,
                                        start = Offset(x, 0f),
                                        end = Offset(x, size.height),
                                        strokeWidth = strokeWidth,
                                    )
                                }
                                .padding(start = if (depth < 6) 12.dp else 4.dp),
                            depth = depth + 1,
                        )
                    }
                    is MarkdownBlock.ListBlock -> MarkdownList(block, depth)
                    is MarkdownBlock.Table -> MarkdownTable(block)
                    // Rule is matched by equality rather than with is, because it is a single
                    // object with no fields.
                    MarkdownBlock.Rule -> HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                    )
                }
            }
        }
    }
}

@Composable
private fun MarkdownList(block: MarkdownBlock.ListBlock, depth: Int) {
    // Items in a tight list are 3 dp apart, and items in a loose list are 8 dp apart.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (block.tight) 3.dp else 8.dp)) {
        block.items.forEachIndexed { index, item ->
            val markerWidth = if (depth < 6) 22.dp else 12.dp
            Row(horizontalArrangement = Arrangement.spacedBy(if (depth < 6) 6.dp else 2.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // A non-null start marks an ordered list, and each item is numbered start plus its
                // index. For example, start 3 labels the items "3.", "4." and "5.". widthIn only
                // sets a minimum, so a long number widens its marker.
                if (block.start != null) {
                    Text("${block.start + index}.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.widthIn(min = markerWidth))
                }
                // A task item shows a checkbox. In an ordered list the checkbox follows the
                // number, and in a bullet list it replaces the bullet, since the bullet is drawn
                // only when neither applies.
                if (item.checked != null) {
                    Icon(
                        if (item.checked) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank,
                        if (item.checked) "Completed" else "Not completed",
                        Modifier.padding(top = 3.dp).size(17.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (block.start == null) {
                    Text("•", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.widthIn(min = markerWidth))
                }
                // weight(1f) gives the item's content the row width left after the marker. Passing
                // block.tight makes the item's own blocks use the tight spacing.
                MarkdownBlocks(item.blocks, Modifier.weight(1f), depth + 1, block.tight)
            }
        }
    }
}

@Composable
private fun MarkdownTable(table: MarkdownBlock.Table) {
    val borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
    // The column count is the widest of the header and all body rows, so ragged rows are padded.
    // For example, a 2-cell header and a 3-cell row give 3 columns.
    val columnCount = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    // A table with no header cells and no row cells renders nothing.
    if (columnCount == 0) return
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Every column gets an equal share of the width, clamped to 96–220 dp. With 360 dp and 5
        // columns, 72 dp is raised to 96 dp, making the table 480 dp wide, so it scrolls
        // horizontally.
        val cellWidth = (maxWidth / columnCount).coerceIn(96.dp, 220.dp)
        Column(
            modifier = Modifier
                .testTag("markdown-table")
                .horizontalScroll(rememberScrollState())
                .width(cellWidth * columnCount)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, borderColor, RoundedCornerShape(8.dp)),
        ) {
            // The header row, with its tinted background, is drawn only when the header has cells.
            if (table.header.isNotEmpty()) TableRow(table.header, columnCount, cellWidth, header = true)
            // A divider goes before each body row except the first one when there is no header, so
            // dividers only ever sit between rows.
            table.rows.forEachIndexed { index, row ->
                if (index > 0 || table.header.isNotEmpty()) HorizontalDivider(color = borderColor.copy(alpha = 0.35f))
                TableRow(row, columnCount, cellWidth, header = false)
            }
        }
    }
}

@Composable
private fun TableRow(cells: List<MarkdownCell>, columnCount: Int, cellWidth: Dp, header: Boolean) {
    Row(
        modifier = Modifier.then(if (header) Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh) else Modifier),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The loop runs over columnCount rather than over the cells, so a short row gets empty
        // cells and the grid stays aligned.
        repeat(columnCount) { index ->
            val cell = cells.getOrNull(index)
            MarkdownText(
                inlines = cell?.inlines ?: emptyList(),
                modifier = Modifier.width(cellWidth).padding(horizontal = 9.dp, vertical = 7.dp),
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal),
                textAlign = when (cell?.alignment) {
                    // LEFT, a missing cell and any other value fall through to Start.
                    MarkdownAlignment.RIGHT -> TextAlign.End
                    MarkdownAlignment.CENTER -> TextAlign.Center
                    else -> TextAlign.Start
                },
            )
        }
    }
}

@Composable
private fun MarkdownText(inlines: List<MarkdownInline>, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.bodyLarge, textAlign: TextAlign = TextAlign.Start) {
    val linkColor = MaterialTheme.colorScheme.primary
    val codeBackground = MaterialTheme.colorScheme.surfaceContainerHigh
    // Theme colors are part of the key because they are baked into the spans. A theme change
    // therefore rebuilds the string, while other recompositions reuse it.
    val annotated = remember(inlines, linkColor, codeBackground) {
        buildAnnotatedString { appendMarkdown(inlines, linkColor, codeBackground) }
    }
    // Each MarkdownText has its own selection container, so a selection stays within this one
    // text.
    SelectionContainer {
        Text(
            text = annotated,
            modifier = modifier,
            color = MaterialTheme.colorScheme.onSurface,
            style = style,
            textAlign = textAlign,
        )
    }
}

/**
 * withStyle and withLink push a span, append the children and then pop it, so nesting stacks. For
 * example, Strong inside Emphasis comes out bold and italic. Code appends its value as is, with no
 * recursion.
 */
private fun AnnotatedString.Builder.appendMarkdown(inlines: List<MarkdownInline>, linkColor: Color, codeBackground: Color) {
    for (inline in inlines) {
        // An image is not loaded. It becomes a link to its destination that shows the alt text, or
        // "Image" when the alt text is blank.
        when (inline) {
            is MarkdownInline.Text -> append(inline.value)
            is MarkdownInline.Strong -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { appendMarkdown(inline.children, linkColor, codeBackground) }
            is MarkdownInline.Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendMarkdown(inline.children, linkColor, codeBackground) }
            is MarkdownInline.Strike -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { appendMarkdown(inline.children, linkColor, codeBackground) }
            is MarkdownInline.Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBackground)) { append(inline.value) }
            is MarkdownInline.Link -> withLink(LinkAnnotation.Url(inline.destination, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))) { appendMarkdown(inline.children, linkColor, codeBackground) }
            is MarkdownInline.Image -> withLink(LinkAnnotation.Url(inline.destination, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))) { append(inline.alt.ifBlank { "Image" }) }
            // A hard break becomes a newline within the same Text, not a new block.
            MarkdownInline.Break -> append('\n')
        }
    }
}

@Composable
private fun CodeBlock(language: String, code: String) {
    // The clipboard is captured during composition so the onClick lambda can use it later.
    val clipboard = LocalClipboardManager.current
    Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A blank language falls back to "code". weight(1f) takes up the free space,
                // pushing the copy button to the end of the row.
                Text(language.ifBlank { "code" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                // The button always copies the whole raw code string, whatever the user has
                // selected.
                IconButton(onClick = { clipboard.setText(AnnotatedString(code)) }) { Icon(Icons.Rounded.ContentCopy, contentDescription = "Copy code") }
            }
            SelectionContainer {
                // horizontalScroll gives the text unbounded width, so long code lines never wrap
                // and scroll sideways instead.
                Text(
                    code,
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}
