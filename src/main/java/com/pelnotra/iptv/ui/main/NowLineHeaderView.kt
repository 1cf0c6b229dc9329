package com.pelnotra.iptv.ui.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.pelnotra.iptv.R

/**
 * The tiny circle drawn at the bottom centre of the now-slot column header,
 * where the vertical now-line begins. Visibility is controlled by the parent.
 *
 * Uses the brand accent colour, or [LOCK_RED] while [isLocked] is true.
 */
class NowLineHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_accent)
        style = Paint.Style.FILL
    }

    var isLocked: Boolean = false
        set(value) {
            field = value
            // The colour matches NowLineBodyView's LOCK_RED and accent, so header and body look
            // like one line when both carry the same lock state.
            circlePaint.color = if (value) LOCK_RED else ContextCompat.getColor(context, R.color.brand_accent)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        // The centre sits on the bottom edge, so only the upper half of the circle is drawn inside
        // this view.
        val cy = height.toFloat()
        val r  = 2f * resources.displayMetrics.density
        canvas.drawCircle(cx, cy, r, circlePaint)
    }

    companion object {
        private const val LOCK_RED = 0xFFFF4444.toInt() // #FF4444
    }
}
