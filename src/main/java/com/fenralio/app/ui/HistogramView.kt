/*
 * Draws an array of bucket counts as equal-width rounded bars separated by 2-pixel gaps. Bar
 * height and opacity are both scaled against the largest bucket. setData swaps in the array and
 * color and requests a redraw, and onDraw recomputes all sizes on each pass.
 */
package com.fenralio.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** 轻量直方图，只用原生绘制 */
class HistogramView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var buckets: IntArray = intArrayOf()
    private var barColor: Int = 0xFFE53935.toInt()

    fun setData(density: IntArray, color: Int) {
        buckets = density
        barColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (buckets.isEmpty() || width <= 0 || height <= 0) return
        val n = buckets.size
        val gap = 2f
        // For example, a width of 100 with 5 buckets gives (100 − 8) / 5 = 18.4 per bar.
        val barW = (width - gap * (n - 1)) / n
        val max = buckets.max()
        // Data with no positive bucket draws nothing, which also avoids dividing by zero below.
        if (max <= 0) return
        val h = height.toFloat()
        // The corner radius is half the bar width, capped at 4, so narrow bars stay fully rounded.
        val radius = (barW / 2f).coerceAtMost(4f)
        for (i in 0 until n) {
            val v = buckets[i]
            if (v <= 0) continue
            // Integer math. With max 10, v 5 gives 80 + 875 / 10 = 167, and v equal to max gives
            // 255.
            val logical = 80 + v * 175 / max
            val alpha = logical.coerceIn(60, 255)
            paint.color = barColor
            paint.alpha = alpha
            val left = i * (barW + gap)
            // A bucket equal to max reaches the top edge (top 0), and half of max starts at
            // mid-height.
            val top = h - h * v / max
            canvas.drawRoundRect(RectF(left, top, left + barW, h), radius, radius, paint)
        }
    }
}
