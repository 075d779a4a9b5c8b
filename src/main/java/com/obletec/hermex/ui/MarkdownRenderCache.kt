package com.obletec.hermex.ui

import com.obletec.hermex.ui.markdown.MarkdownBlock
import com.obletec.hermex.ui.markdown.MarkdownParser

internal class MarkdownRenderCache {
    private var previous: List<MarkdownBlock> = emptyList()

    // Blocks equal to the ones at the same index in the previous parse are reused as-is.
    fun parse(text: String): List<MarkdownBlock> {
        val next =
            MarkdownParser
                .parse(text)
                .mapIndexed { index, block ->
                    val previousBlock = previous.getOrNull(index)
                    // An equal block keeps its earlier instance, preserving object identity;
                    // indexes past the old list take the new block.
                    previousBlock?.takeIf { it == block } ?: block
                }
        // Only the latest parse is kept for comparison.
        previous = next
        return next
    }
}
