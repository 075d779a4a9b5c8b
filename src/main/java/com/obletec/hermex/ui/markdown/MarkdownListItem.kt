package com.obletec.hermex.ui.markdown

/** One list item; checked is null unless the item is a task with a checkbox. */
data class MarkdownListItem(
    val blocks: List<MarkdownBlock>,
    val checked: Boolean?,
)
