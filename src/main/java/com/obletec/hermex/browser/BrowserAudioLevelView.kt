/*
 * Draws a row of rounded bars, vertically centred, whose heights follow a fixed profile scaled by
 * a level that callers supply. setLevel clamps the value, ignores unchanged input and only then
 * requests a redraw. onDraw centres the row horizontally and draws brighter, taller bars while
 * listening.
 */
package com.obletec.hermex.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.Button

/** A compact audio level indicator drawn as a row of rounded bars. */
internal class BrowserAudioLevelView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    /**
     * Relative peak of each bar; the number of entries sets how many bars are drawn.
     */
    private val shape = floatArrayOf(0.25f, 0.60f, 1f, 0.75f, 0.45f, 0.20f)
    private var listening = false
    private var level = 0f

    fun setLevel(listening: Boolean, value: Float) {
        // Clamped to 0..1 and forced to 0 when not listening, so an old level does not carry over
        // into the idle state.
        val normalized = if (listening) value.coerceIn(0f, 1f) else 0f
        if (this.listening == listening && level == normalized) return
        this.listening = listening
        level = normalized
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = if (listening) Color.rgb(172, 239, 214) else Color.rgb(108, 145, 137)
        val barWidth = 2.5f * density
        val gap = 3f * density
        // Centres the row: at density 1, six 2.5 px bars and five 3 px gaps span 30 px, so in a
        // 100 px wide view the first bar starts at 35.
        val startX = (width - shape.size * barWidth - (shape.size - 1) * gap) / 2f
        shape.forEachIndexed { index, peak ->
            val activeHeight = (if (listening) level * 22f else 7f) * peak
            // A 3 dp floor keeps bars visible at level 0; at level 1 while listening the middle
            // bar (peak 1) is 3 + 22 = 25 dp tall, and while idle it is 3 + 7 = 10 dp.
            val barHeight = (3f + activeHeight) * density
            val left = startX + index * (barWidth + gap)
            val top = (height - barHeight) / 2f
            canvas.drawRoundRect(
                left,
                top,
                left + barWidth,
                top + barHeight,
                barWidth / 2f,
                barWidth / 2f,
                paint,
            )
        }
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name
}
