package com.pelnotra.iptv.ui.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.pelnotra.iptv.R

/**
 * Draws a continuous vertical line from top to bottom of the row body,
 * centred horizontally, with a filled circle at the top of the line.
 *
 * While [isLocked] is true, the line and the circle are rendered in
 * [LOCK_RED] instead of the brand accent colour.
 */
class NowLineBodyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_accent)
        // Stroke width is given in dp and scaled by screen density, so 1dp is 2px at density 2.
        strokeWidth = 1f * resources.displayMetrics.density
        style = Paint.Style.STROKE
    }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_accent)
        style = Paint.Style.FILL
    }

    /**
     * When true, the now-line and its circle are repainted in [LOCK_RED];
     * otherwise they use the brand accent colour.
     */
    var isLocked: Boolean = false
        set(value) {
            field = value
            // The accent colour is read again from resources on unlock rather than cached, so both
            // paints always end up sharing one colour.
            val c = if (value) LOCK_RED else ContextCompat.getColor(context, R.color.brand_accent)
            linePaint.color   = c
            circlePaint.color = c
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        // The radius is 3dp, one dp larger than the header circle's 2dp.
        val r  = 3f * resources.displayMetrics.density

        canvas.drawLine(cx, 0f, cx, height.toFloat(), linePaint)
        // The centre sits at y = 0, so only the lower half of the circle lies inside the view; the
        // upper half is clipped unless the parent allows drawing outside bounds.
        canvas.drawCircle(cx, 0f, r, circlePaint) // top circle
    }

    companion object {
        private const val LOCK_RED = 0xFFFF4444.toInt() // #FF4444
    }
}
