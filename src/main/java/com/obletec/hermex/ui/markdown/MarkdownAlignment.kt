package com.obletec.hermex.ui.markdown

/** Table column alignment. */
enum class MarkdownAlignment { LEFT, CENTER, RIGHT }
