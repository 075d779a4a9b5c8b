/*
 * Checks MarkdownParser output on two inputs. The first shows how links and images with unsafe
 * targets degrade. The second shows how task lists, tables and raw HTML become blocks.
 */
package com.obletec.hermex.ui.markdown

import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    @Test
    fun unsafeDestinationsLoseOnlyTheirTarget() {
        val blocks = MarkdownParser.parse("[ok](https://a.example) [bad](javascript:alert(1)) ![pic](file:///x.png)")
        // The link and image with refused targets leave only their text behind. That text merges
        // with the spaces beside it into a single inline, " bad pic".
        val inlines = (blocks.single() as MarkdownBlock.Paragraph).inlines
        assertEquals(
            listOf(
                MarkdownInline.Link("https://a.example", listOf(MarkdownInline.Text("ok"))),
                MarkdownInline.Text(" bad pic"),
            ),
            inlines,
        )
    }

    @Test
    fun taskListsTablesAndRawHtmlBecomeBlocks() {
        val blocks = MarkdownParser.parse("- [x] done\n- plain\n\n| a | b |\n|:-:|--:|\n| 1 | 2 |\n\n<b>raw</b>\n")
        val list = blocks[0] as MarkdownBlock.ListBlock
        // A [x] box gives true, and an item with no box gives null rather than false.
        assertEquals(listOf(true, null), list.items.map { it.checked })
        val table = blocks[1] as MarkdownBlock.Table
        assertEquals(listOf(MarkdownAlignment.CENTER, MarkdownAlignment.RIGHT), table.header.map { it.alignment })
        assertEquals(listOf(MarkdownInline.Text("2")), table.rows.single()[1].inlines)
        // Raw HTML stays literal paragraph text, not markup.
        assertEquals(MarkdownBlock.Paragraph(listOf(MarkdownInline.Text("<b>raw</b>"))), blocks[2])
    }
}
