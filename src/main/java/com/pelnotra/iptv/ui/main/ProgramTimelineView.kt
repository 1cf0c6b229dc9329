/*
 * Draws one channel's programs as horizontal slots on a Canvas and turns taps, long presses and
 * D-pad keys into a selected slot index plus callbacks. bind stores the channel and callbacks and
 * resets the selection. onDraw places each slot from its start time relative to dayStartMs, or
 * from the summed widths before it, then paints the background, title, reminder and recording
 * markers and rebuilds clickRegions in slot order. The touch and key handlers read clickRegions
 * and selectedSlotIndex, and notifySlotFocused reports the result; scrolling goes through the
 * nearest ancestor HorizontalScrollView. Because clickRegions is filled only while drawing,
 * lookups based on slot geometry find nothing until the first draw after a bind.
 */
package com.pelnotra.iptv.ui.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.pelnotra.iptv.R
import kotlin.math.max

/**
 * Custom view that renders a single channel's program timeline,
 * drawing every slot directly on the Canvas.
 */
class ProgramTimelineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Bound channel. It is null until bind, and every handler and onDraw returns early while it is
     * null.
     */
    private var channel: GuideChannel? = null
    /**
     * Invoked on a tap, or on release of center/Enter, but only when the chosen slot has a
     * non-blank title.
     */
    private var onProgramClick: ((GuideChannel, ProgramSlot) -> Unit)? = null
    /**
     * Invoked on a touch long press or when center/Enter is held; centerLongPressHandled limits it
     * to once per hold and suppresses the click on release.
     */
    private var onProgramLongClick: ((GuideChannel, ProgramSlot) -> Unit)? = null
    private var onTimelineFocused: ((GuideChannel) -> Unit)? = null
    /**
     * Receives a null slot whenever selectedSlotIndex is outside the slot list, such as -1 for a
     * channel with no slots.
     */
    private var onSlotFocused: ((GuideChannel, ProgramSlot?) -> Unit)? = null
    /**
     * Invoked only in fixed-cursor mode, when left is held (key repeat or long press) instead of
     * pressed.
     */
    private var onTimelineLockToggleRequested: (() -> Unit)? = null
    /**
     * Scale base for slot widths. It is set in onSizeChanged and overwritten with measuredWidth on
     * every draw, so a bind before layout computes slotWidths against 0.
     */
    private var timelineWidth = 0
    /**
     * Horizontal pixel shift added to every slot's left edge in both positioning branches of
     * onDraw.
     */
    private var leftOffsetPx = 0
    /**
     * Queried on every key event rather than cached, so the mode can change between presses
     * without a rebind.
     */
    private var isFixedCursorModeProvider: (() -> Boolean)? = null
    /**
     * Viewport x, measured from the parent scroll view's visible left edge, where the selected
     * slot's center is held in fixed-cursor mode. Null means the next fixed move derives it again;
     * taps, normal moves, focus gain and bind all clear it.
     */
    private var fixedCursorViewportX: Float? = null

    // Reusable RectF to reduce allocations
    private val slotBounds = RectF()

    // Pre-calculated slot widths in pixels
    private var slotWidths = floatArrayOf()

    /**
     * Index into channel.slots, and also into clickRegions because both follow slot order; -1
     * means nothing is selected.
     */
    private var selectedSlotIndex = -1
    /**
     * Set once a held center/Enter has fired the long-click, so the matching key-up does not also
     * fire a click.
     */
    private var centerLongPressHandled = false

    // Click detection — store RectF bounds for each slot
    private val clickRegions = mutableListOf<RectF?>()
    /**
     * onDown returns true so the detector keeps tracking the gesture; otherwise neither tap-up nor
     * long press would be reported.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val ch = channel ?: return false
            val tx = e.x
            val ty = e.y
            // Index i in clickRegions is also the slot index. Null entries belong to untitled
            // slots and are never hit.
            for (i in clickRegions.indices) {
                val region = clickRegions[i] ?: continue
                if (region.contains(tx, ty)) {
                    val slot = ch.slots[i]
                    if (slot.title.isNotBlank()) {
                        selectedSlotIndex = i
                        // A tap drops the stored cursor position, so the next fixed-cursor move
                        // derives it from the tapped slot.
                        fixedCursorViewportX = null
                        notifySlotFocused()
                        invalidate()
                        onProgramClick?.invoke(ch, slot)
                        return true
                    }
                }
            }
            // Returning false lets onTouchEvent fall through to super.onTouchEvent.
            return false
        }

        // Uses the same hit test as a tap, but keeps scanning after a match because onLongPress
        // has no result to return.
        override fun onLongPress(e: MotionEvent) {
            val ch = channel ?: return
            val tx = e.x
            val ty = e.y
            for (i in clickRegions.indices) {
                val region = clickRegions[i] ?: continue
                if (region.contains(tx, ty)) {
                    val slot = ch.slots[i]
                    if (slot.title.isNotBlank()) {
                        selectedSlotIndex = i
                        fixedCursorViewportX = null
                        notifySlotFocused()
                        invalidate()
                        onProgramLongClick?.invoke(ch, slot)
                    }
                }
            }
        }
    })

    // ── Drawables ──
    private val slotBg = ContextCompat.getDrawable(context, R.drawable.bg_program_slot)

    // ── Paints ──
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Text sizes are multiplied by scaledDensity, so they follow the user's font-size setting
        // as well as screen density.
        color = android.graphics.Color.parseColor("#E0E0E0")
        textSize = 13f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT
    }
    private val boldTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = 14f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT
    }
    private val focusedSlotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_selection_border)
        style = Paint.Style.STROKE
        // Outline is 1dp wide; it is drawn inset by 1px in onDraw.
        strokeWidth = 1f * resources.displayMetrics.density
    }
    private val selectedSlotFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#1A2A3E")
        style = Paint.Style.FILL
    }
    private val bellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_accent)
        textSize = 11f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT
    }
    private val dotRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val dotFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * mutate() gives this instance its own state, so the tint does not affect other users of the
     * same drawable.
     */
    private val reminderIcon = ContextCompat.getDrawable(context, R.drawable.ic_bookmark)?.mutate()?.apply {
        setTint(ContextCompat.getColor(context, R.color.brand_warning))
    }
    /**
     * Must run before the view can show or handle anything. Any callback left null makes that
     * interaction do nothing, and leftOffset shifts every slot.
     */
    fun bind(
        newChannel: GuideChannel?,
        onProgramClick: ((GuideChannel, ProgramSlot) -> Unit)? = null,
        onProgramLongClick: ((GuideChannel, ProgramSlot) -> Unit)? = null,
        onTimelineFocused: ((GuideChannel) -> Unit)? = null,
        onSlotFocused: ((GuideChannel, ProgramSlot?) -> Unit)? = null,
        onTimelineLockToggleRequested: (() -> Unit)? = null,
        leftOffset: Int = 0,
        isFixedCursorModeProvider: (() -> Boolean)? = null
    ) {
        this.channel = newChannel
        this.onProgramClick = onProgramClick
        this.onProgramLongClick = onProgramLongClick
        this.onTimelineFocused = onTimelineFocused
        this.onSlotFocused = onSlotFocused
        this.onTimelineLockToggleRequested = onTimelineLockToggleRequested
        this.leftOffsetPx = leftOffset
        this.isFixedCursorModeProvider = isFixedCursorModeProvider
        // A new channel invalidates the old cursor position, which was measured against the
        // previous content.
        fixedCursorViewportX = null
        precomputeSlotWidths()
        // Binding resets the selection to the default and drops the last draw's click regions, so
        // a recycled view never keeps another channel's index.
        clickRegions.clear()
        // Selection is reset to the default for the new channel, and listeners are told at once
        // even before any draw.
        selectedSlotIndex = defaultSelectedSlotIndex(newChannel)
        notifySlotFocused()
        invalidate()
    }

    /**
     * Default focus selection:
     * 1. Prefer the currently airing slot
     * 2. Fall back to the first non-blank slot
     * 3. Fall back to slot 0 (or -1 if the channel has no slots)
     */
    private fun defaultSelectedSlotIndex(ch: GuideChannel?): Int {
        // Example: slots [blank, "News", "Film" airing] give 2; [blank, "News"] with none airing
        // gives 1; all blank gives 0.
        val slots = ch?.slots ?: return -1
        if (slots.isEmpty()) return -1
        val currentIdx = slots.indexOfFirst { it.isCurrent }
        if (currentIdx >= 0) return currentIdx
        val firstPopulated = slots.indexOfFirst { it.title.isNotBlank() }
        if (firstPopulated >= 0) return firstPopulated
        return 0
    }

    /**
     * Returns the index of the non-blank slot whose [ProgramSlot.startTimeMs] is
     * closest to [targetStartMs].
     * Falls back to [defaultSelectedSlotIndex] when no slots are populated.
     */
    private fun closestSlotIndexForStartTime(targetStartMs: Long): Int {
        // Returns -1 only when the channel is missing or has no slots; otherwise the fallback
        // below yields a valid index.
        val slots = channel?.slots ?: return -1
        if (slots.isEmpty()) return -1
        var bestIndex = -1
        var bestDistance = Long.MAX_VALUE
        for ((i, slot) in slots.withIndex()) {
            // Untitled slots and slots without a positive start time are skipped, so untimed
            // entries never win.
            if (slot.title.isBlank() || slot.startTimeMs <= 0L) continue
            val distance = kotlin.math.abs(slot.startTimeMs - targetStartMs)
            // Strict less-than keeps the earlier slot on ties: with a target of 1000 and starts at
            // 900 and 1100, the slot starting at 900 wins.
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = i
            }
        }
        return if (bestIndex >= 0) bestIndex else defaultSelectedSlotIndex(channel)
    }

    /**
     * Restore focus to this channel's timeline and select the program whose
     * [ProgramSlot.startTimeMs] is closest to [targetStartMs]. Notifies
     * [onSlotFocused] about the newly selected slot.
     */
    fun requestFocusAtStartTime(targetStartMs: Long?): Boolean {
        // A null or non-positive target leaves the current selection unchanged and only requests
        // focus.
        if (targetStartMs != null && targetStartMs > 0L) {
            val idx = closestSlotIndexForStartTime(targetStartMs)
            if (idx >= 0) {
                selectedSlotIndex = idx
                notifySlotFocused()
            }
        }
        // The scroll and redraw below run only when focus is granted; a refused request leaves the
        // new selection in place, undrawn.
        val granted = requestFocus()
        if (granted) {
            scrollSelectedSlotIntoView()
            invalidate()
        }
        return granted
    }

    /**
     * Each width is widthWeight * timelineWidth / 432, and negative results become 0. Example: a
     * timelineWidth of 4320 gives 10px per unit, so a weight of 3 gives 30px.
     */
    private fun precomputeSlotWidths() {
        val ch = channel ?: return
        val totalHalfHours = 432f
        val widthPx = timelineWidth
        val scale = widthPx / totalHalfHours
        slotWidths = FloatArray(ch.slots.size) { i ->
            (ch.slots[i].widthWeight * scale).coerceAtLeast(0f)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputes widths with the new size so the fallback positions in onDraw match the
        // current width.
        timelineWidth = w
        precomputeSlotWidths()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The preferred width is one timeline width per guide day, and the parent's measure spec
        // may override it.
        val w = (resources.getDimensionPixelSize(R.dimen.guide_timeline_width) * APP_EPG_DAYS)
        // Each value goes through resolveSize: an EXACTLY spec replaces it, and an AT_MOST spec
        // caps it.
        val h = resources.getDimensionPixelSize(R.dimen.guide_row_height)
        setMeasuredDimension(
            resolveSize(w, widthMeasureSpec),
            resolveSize(h, heightMeasureSpec)
        )
    }

    /**
     * Every slot is laid out, painted and given a click region in a single pass, so the list order
     * of slots defines both the drawing order and the hit-test indices.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ch = channel ?: run {
            android.util.Log.w("ProgramTimeline", "bind() called with null channel")
            return
        }
        if (ch.slots.isEmpty()) {
            android.util.Log.w("ProgramTimeline", "bind() called with empty slots for ${ch.name}")
            // A channel without slots is drawn as solid black, and clickRegions keeps its previous
            // contents.
            canvas.drawColor(android.graphics.Color.BLACK)
            return
        }
        timelineWidth = measuredWidth

        // Click regions are rebuilt on every draw from the same slot order. Until the first draw
        // after a bind the list is empty, so lookups by slot index return null and callers take
        // their fallback paths.
        clickRegions.clear()

        val totalHalfHours = 432f
        // Example: a 4320px timeline gives 10px per half-hour unit.
        val pxPerHalfHour = timelineWidth / totalHalfHours
        val dayStart = ch.dayStartMs

        // Horizontal scroll offset, used to keep titles anchored to the visible left edge.
        val hsv = findParentHorizontalScrollView()
        // scrollX of the ancestor scroll view is compared directly with slot x positions when
        // anchoring titles; it is 0 when there is no such ancestor.
        val scrollX = hsv?.scrollX?.toFloat() ?: 0f

        val h = height.toFloat()
        // ascent is negative and descent positive, so subtracting half their sum from the row's
        // midpoint centers the glyphs vertically.
        val textBaseline = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f

        // Ensure slot widths are pre-calculated (in case bind happened before first draw)
        if (slotWidths.isEmpty() || slotWidths.size != ch.slots.size) {
            precomputeSlotWidths()
        }

        android.util.Log.d("ProgramTimeline", "Drawing ${ch.slots.size} slots for ${ch.name}, timelineWidth=$timelineWidth")

        ch.slots.forEachIndexed { index, slot ->
            // Position from the start time when known, otherwise from the summed widths of the preceding slots.
            val slotLeft = if (dayStart > 0 && slot.startTimeMs > 0) {
                // Example: a slot starting 90 minutes after dayStart gives 5,400,000 / 1,800,000 =
                // 3 half-hour units, so at 10px per unit it is drawn at leftOffset + 30.
                val halfHourOffset = (slot.startTimeMs - dayStart) / (1800f * 1000f)
                leftOffsetPx + halfHourOffset * pxPerHalfHour
            } else {
                // Use pre-calculated position from slotWidths
                leftOffsetPx.toFloat() + slotWidths.take(index).sum()
            }
            // Width comes from the current pxPerHalfHour, not from slotWidths, so it always
            // matches this draw's scale.
            val slotWidth = (slot.widthWeight * pxPerHalfHour).coerceAtLeast(0f)
            val slotRight = slotLeft + slotWidth

            slotBounds.set(slotLeft, 0f, slotRight, h)

            // Draw background
            slotBg?.let {
                // Translating and bounding the drawable at the origin positions it at slotLeft;
                // restore() undoes the shift for the slots that follow.
                canvas.save()
                canvas.translate(slotLeft, 0f)
                it.setBounds(0, 0, slotWidth.toInt(), h.toInt())
                it.draw(canvas)
                canvas.restore()
            }

            // The fill is painted before the text and icons so they sit on top of it; the outline
            // further down is painted after them. The fill appears only while the view has focus.
            if (hasFocus() && index == selectedSlotIndex) {
                val inset = 1f
                val radius = 4f * resources.displayMetrics.density
                canvas.drawRoundRect(
                    slotLeft + inset,
                    inset,
                    slotRight - inset,
                    h - inset,
                    radius,
                    radius,
                    selectedSlotFillPaint
                )
            }

            // Titles use three tiers: widths above 60px get a fitted title, widths from 33px to
            // 60px get a short prefix, and narrower slots show no text.
            if (slot.title.isNotBlank() && slotWidth > 60f) {
                val paint = if (slot.isCurrent) boldTextPaint else textPaint
                // At most two indicators: one for a reminder and one for any recording state. Two
                // indicators reserve 18 * 2 + 4 = 40px on the right.
                val indicatorCount = (if (slot.hasReminder) 1 else 0) + (if (slot.hasRecording || slot.hasScheduledRecording || slot.hasCompletedRecording) 1 else 0)
                val iconGap = if (indicatorCount > 0) 18f * indicatorCount + 4f else 0f

                // Anchor to the visible left edge while scrolling through a long program,
                // unless that leaves less than 40px before the indicator icons.
                val textStart = slotLeft + 8f
                val anchoredLeft = max(textStart, scrollX + 8f)
                val textRight = slotRight - iconGap
                // Example: slotLeft 0, slotRight 1000, scrollX 300 and no icons give anchoredLeft
                // 308; since 348 < 1000, the title follows the visible edge.
                val textLeft = if (anchoredLeft + 40f < textRight) anchoredLeft else textStart
                val available = (textRight - textLeft - 8f).coerceAtLeast(0f)
                val title = if (paint.measureText(slot.title) > available && available > 0) {
                    // Estimates the fitting length from average character width. A 20-char title
                    // measuring 200px with 100px available keeps 10 chars, drawn as 7 chars plus
                    // "...". At 3 or fewer chars the full title is drawn.
                    val charsToFit = (slot.title.length * available / paint.measureText(slot.title)).toInt()
                    if (charsToFit > 3) slot.title.substring(0, charsToFit - 3) + "..."
                    else slot.title
                } else slot.title
                canvas.drawText(title, textLeft, textBaseline, paint)
            } else if (slot.title.isNotBlank() && slotWidth > 32f && slotWidth <= 60f) {
                // Tiny slots: show first few chars
                val truncated = if (slot.title.length > (slotWidth / 7f).toInt().coerceAtLeast(2)) {
                    slot.title.substring(0, (slotWidth / 7f).toInt().coerceAtLeast(2) - 1) + "\u2026"
                } else slot.title
                val paint = if (slot.isCurrent) boldTextPaint else textPaint
                canvas.drawText(truncated, slotLeft + 4f, textBaseline, paint)
            }

            // Bell/reminder icon — bookmark icon at right edge
            if (slot.hasReminder && slotWidth > 32f) {
                // Draw bookmark icon from drawable
                val size = (16f * resources.displayMetrics.density).toInt().coerceAtLeast(14)
                val top = ((h - size) / 2f).toInt()
                val right = (slotRight - 8f).toInt()
                val left = right - size
                reminderIcon?.setBounds(left, top, right, top + size)
                reminderIcon?.draw(canvas)
            }

            // Per-program recording state indicator — anchored left of the bookmark
            // icon when one is present so it isn't painted on top of it, otherwise
            // at the right edge.
            if ((slot.hasRecording || slot.hasScheduledRecording || slot.hasCompletedRecording) && slotWidth > 16f) {
                // When several flags are set, active recording takes priority over scheduled, and
                // scheduled over completed.
                val dotColor = when {
                    slot.hasRecording -> android.graphics.Color.parseColor("#E05555")      // active
                    slot.hasScheduledRecording -> android.graphics.Color.parseColor("#FF8C00") // scheduled
                    else -> android.graphics.Color.parseColor("#55E055")                       // completed
                }
                val dotOuterRadius  = 5f * resources.displayMetrics.density
                val rightPadding    = 6f * resources.displayMetrics.density
                // A reminder shifts the dot 20dp further left so it sits beside the bookmark icon.
                val bookmarkOffset  = if (slot.hasReminder) 20f * resources.displayMetrics.density else 0f
                val dotCx           = slotRight - dotOuterRadius - rightPadding - bookmarkOffset
                // The dot is placed near the top edge, 4dp down, rather than vertically centered.
                val dotCy           = 4f * resources.displayMetrics.density + dotOuterRadius
                drawRecordingStateDot(canvas, dotCx, dotCy, dotOuterRadius, dotColor)
            }

            if (hasFocus() && index == selectedSlotIndex) {
                val strokeInset = 1f
                val radius = 4f * resources.displayMetrics.density
                canvas.drawRoundRect(
                    slotLeft + strokeInset,
                    strokeInset,
                    slotRight - strokeInset,
                    h - strokeInset,
                    radius,
                    radius,
                    focusedSlotPaint
                )
            }

            // Store click region (only for slots that have a program)
            if (slot.title.isNotBlank()) {
                clickRegions.add(RectF(slotLeft, 0f, slotRight, h))
            } else {
                clickRegions.add(null) // placeholder for indices alignment
            }
        }
    }

    /** Ring + solid dot — visually consistent across active / scheduled / completed
     * so the per-program recording state is obvious at a glance. */
    private fun drawRecordingStateDot(canvas: Canvas, cx: Float, cy: Float, outerRadius: Float, color: Int) {
        // Outer ring
        dotRingPaint.color = color
        // The stroke is 20% of the radius, and the circle radius is reduced by half the stroke so
        // the ring's outer edge lands on outerRadius. Example: radius 10 gives stroke 2, circle
        // radius 9 and inner dot radius 4.
        dotRingPaint.strokeWidth = outerRadius * 0.2f
        canvas.drawCircle(cx, cy, outerRadius - dotRingPaint.strokeWidth / 2f, dotRingPaint)
        // Solid inner dot
        dotFillPaint.color = color
        canvas.drawCircle(cx, cy, outerRadius * 0.4f, dotFillPaint)
    }

    // ═══════════════════════ FOCUS + KEY HANDLING ═══════════════════════

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // On focus gain a valid selection is kept and an out-of-range one is replaced by the
        // default. On loss only a redraw happens, which removes the highlight because drawing
        // checks hasFocus().
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        val ch = channel
        if (gainFocus && ch != null) {
            fixedCursorViewportX = null
            val slotCount = ch.slots.size
            if (selectedSlotIndex !in 0 until slotCount) {
                selectedSlotIndex = defaultSelectedSlotIndex(ch)
            }
            onTimelineFocused?.invoke(ch)
            notifySlotFocused()
            scrollSelectedSlotIntoView()
        }
        invalidate()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // In fixed-cursor mode a held left key (repeatCount > 0) toggles the lock instead
                // of moving.
                if (isFixedCursorMode()) {
                    if (event.repeatCount > 0) {
                        onTimelineLockToggleRequested?.invoke()
                        return true
                    }
                    val ch = channel
                    // Finds the nearest titled slot to the left of the selection. The cursor moves
                    // there only if that slot is airing or starts at or after the current time;
                    // otherwise the key is consumed without moving.
                    val currentNext = ch?.let { nextSelectableSlotIndex(it, -1) }
                    val currentSlot = currentNext?.let { ch.slots.getOrNull(it) }
                    if (ch != null && currentSlot != null) {
                        val isCurrentProgram = currentSlot.isCurrent
                        val isFutureProgram = currentSlot.startTimeMs >= System.currentTimeMillis()
                        if (isCurrentProgram || isFutureProgram) {
                            return moveSelectionWithFixedCursor(-1)
                        }
                    }
                    return true
                }
                // In normal mode, when no titled slot lies to the left, the parent scrolls back
                // 400dp if it is not already at 0. Returning false otherwise leaves the key to
                // default focus handling.
                if (moveSelection(-1)) {
                    true
                } else {
                    // At first slot — scroll the HorizontalScrollView back
                    val hsv = findParentHorizontalScrollView()
                    if (hsv != null && hsv.scrollX > 0) {
                        val step = (resources.displayMetrics.density * 400f).toInt()
                        hsv.smoothScrollBy(-step, 0)
                        true
                    } else false
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right is always consumed in normal mode, even when nothing moves or scrolls.
                if (isFixedCursorMode()) return moveSelectionWithFixedCursor(1)
                if (moveSelection(1)) {
                    true
                } else {
                    // At last slot — force scroll the HorizontalScrollView
                    val step = (resources.displayMetrics.density * 400f).toInt()
                    val hsv = findParentHorizontalScrollView()
                    if (hsv != null) {
                        // Maximum scroll is the scroll view's first child width minus the viewport
                        // width.
                        val maxScroll = (hsv.getChildAt(0)?.width ?: 0) - hsv.width
                        if (hsv.scrollX < maxScroll) {
                            hsv.smoothScrollBy(step, 0)
                        }
                    }
                    true
                }
            }
            // Key-down only arms the press; a click fires on key-up. A repeat while held fires the
            // long-click once.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                val ch = channel ?: return false
                val slot = ch.slots.getOrNull(selectedSlotIndex) ?: return false
                if (slot.title.isNotBlank()) {
                    if (centerLongPressHandled) return true
                    if (event.repeatCount > 0) {
                        if (!centerLongPressHandled) {
                            centerLongPressHandled = true
                            onProgramLongClick?.invoke(ch, slot)
                        }
                        true
                    } else {
                        centerLongPressHandled = false
                        true
                    }
                } else {
                    // An untitled or missing selection leaves the key to default handling.
                    super.onKeyDown(keyCode, event)
                }
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && isFixedCursorMode()) {
            onTimelineLockToggleRequested?.invoke()
            return true
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return super.onKeyLongPress(keyCode, event)
        }
        val ch = channel ?: return false
        val slot = ch.slots.getOrNull(selectedSlotIndex) ?: return false
        if (slot.title.isBlank()) return super.onKeyLongPress(keyCode, event)
        // Marks the hold as handled so the matching key-up does not also fire a click.
        centerLongPressHandled = true
        onProgramLongClick?.invoke(ch, slot)
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes left key-up in fixed-cursor mode, matching the key-down handling above.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && isFixedCursorMode()) return true
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return super.onKeyUp(keyCode, event)
        }
        val ch = channel
        val slot = ch?.slots?.getOrNull(selectedSlotIndex)
        // A canceled press clears the long-press flag and fires nothing.
        if (event.isCanceled) {
            centerLongPressHandled = false
            return true
        }
        if (centerLongPressHandled) {
            centerLongPressHandled = false
            return true
        }
        // Reset here so that later presses start clean.
        centerLongPressHandled = false
        if (ch == null || slot == null || slot.title.isBlank()) {
            return super.onKeyUp(keyCode, event)
        }
        onProgramClick?.invoke(ch, slot)
        return true
    }

    /**
     * Steps in the given direction, skipping untitled slots. Example: selection 2, slot 1 blank,
     * slot 0 titled, direction -1 selects 0. An out-of-range selection starts at the default index
     * itself, without the step.
     */
    private fun moveSelection(direction: Int): Boolean {
        val ch = channel ?: return false
        if (ch.slots.isEmpty()) return false
        val slotCount = ch.slots.size
        val startingIndex = if (selectedSlotIndex in 0 until slotCount) {
            selectedSlotIndex + direction
        } else {
            defaultSelectedSlotIndex(ch)
        }

        var nextIndex = startingIndex
        while (nextIndex in ch.slots.indices) {
            if (ch.slots[nextIndex].title.isNotBlank()) {
                selectedSlotIndex = nextIndex
                fixedCursorViewportX = null
                notifySlotFocused()
                // Scrolling relies on the click regions from the last draw, so it does nothing
                // before the first draw.
                scrollSelectedSlotIntoView()
                invalidate()
                return true
            }
            nextIndex += direction
        }
        return false
    }

    private fun isFixedCursorMode(): Boolean =
        isFixedCursorModeProvider?.invoke() == true

    /**
     * Unlike moveSelection, this changes nothing, and it adds the step even to the default index.
     * It returns null when no titled slot lies in that direction.
     */
    private fun nextSelectableSlotIndex(ch: GuideChannel, direction: Int): Int? {
        if (ch.slots.isEmpty()) return null
        val slotCount = ch.slots.size
        val startingIndex = if (selectedSlotIndex in 0 until slotCount) {
            selectedSlotIndex + direction
        } else {
            defaultSelectedSlotIndex(ch) + direction
        }

        var nextIndex = startingIndex
        while (nextIndex in ch.slots.indices) {
            if (ch.slots[nextIndex].title.isNotBlank()) return nextIndex
            nextIndex += direction
        }
        return null
    }

    private fun moveSelectionWithFixedCursor(direction: Int): Boolean {
        val ch = channel ?: return false
        if (ch.slots.isEmpty()) return false

        val hsv = findParentHorizontalScrollView()
        // Without a scroll view, or with content that fits the viewport, this falls back to
        // ordinary selection movement.
        if (hsv == null) {
            return moveSelection(direction)
        }

        val contentWidth = hsv.getChildAt(0)?.width ?: width
        val maxScrollX = (contentWidth - hsv.width).coerceAtLeast(0)
        if (maxScrollX <= 0) {
            return moveSelection(direction)
        }

        val density = resources.displayMetrics.density
        // The cursor stays at least 24dp inside both viewport edges.
        val minCursorX = 24f * density
        val maxCursorX = hsv.width - minCursorX
        // The first fixed move takes the selected slot's on-screen center, or 45% of the viewport
        // width when it has no region, clamps it, and stores it so later moves reuse the same x.
        val viewportX = fixedCursorViewportX ?: run {
            val currentCenterX = clickRegions.getOrNull(selectedSlotIndex)?.let {
                ((it.left + it.right) / 2f) - hsv.scrollX
            } ?: (hsv.width * 0.45f)
            currentCenterX.coerceIn(minCursorX, maxCursorX).also {
                fixedCursorViewportX = it
            }
        }

        val nextIndex = nextSelectableSlotIndex(ch, direction) ?: return false
        if (nextIndex !in ch.slots.indices) return false

        val nextCenterX = clickRegions.getOrNull(nextIndex)?.let { (it.left + it.right) / 2f }
        // Scrolls so the next slot's center lands on the cursor. Example: next center 1500 and
        // cursor 400 give scrollX 1100, clamped to [0, maxScrollX].
        val targetScrollX = if (nextCenterX != null) {
            (nextCenterX - viewportX).toInt().coerceIn(0, maxScrollX)
        } else {
            // Without a region for the next slot, the view scrolls 160dp in the move direction
            // instead.
            val fallbackStep = (160f * density).toInt()
                .coerceAtLeast((96f * density).toInt())
            (hsv.scrollX + (direction * fallbackStep)).coerceIn(0, maxScrollX)
        }

        selectedSlotIndex = nextIndex
        // scrollTo jumps without animation, so the slot lands directly under the stored cursor.
        hsv.scrollTo(targetScrollX, 0)
        invalidate()
        notifySlotFocused()
        return true
    }

    private fun updateSelectionAtViewportX(viewportX: Float) {
        val ch = channel ?: return
        val hsv = findParentHorizontalScrollView() ?: return
        if (ch.slots.isEmpty()) return

        val contentX = hsv.scrollX + viewportX
        val contentY = height / 2f
        var bestIndex = -1
        var bestDistance = Float.MAX_VALUE

        clickRegions.forEachIndexed { index, rect ->
            val slot = ch.slots.getOrNull(index) ?: return@forEachIndexed
            if (rect == null || slot.title.isBlank()) return@forEachIndexed

            if (rect.contains(contentX, contentY)) {
                bestIndex = index
                bestDistance = 0f
                return@forEachIndexed
            }

            val distance = when {
                contentX < rect.left -> rect.left - contentX
                contentX > rect.right -> contentX - rect.right
                else -> 0f
            }
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = index
            }
        }

        if (bestIndex >= 0 && bestIndex != selectedSlotIndex) {
            selectedSlotIndex = bestIndex
            notifySlotFocused()
            invalidate()
        }
    }

    private fun notifySlotFocused() {
        val ch = channel ?: return
        // Passes null when selectedSlotIndex is outside the slot list.
        onSlotFocused?.invoke(ch, ch.slots.getOrNull(selectedSlotIndex))
    }

    private fun scrollSelectedSlotIntoView() {
        // Uses the regions from the last draw, so this does nothing before the first draw or when
        // the selected slot is untitled.
        val rect = clickRegions.getOrNull(selectedSlotIndex) ?: return
        // Asks ancestors to bring the slot on screen immediately, before the explicit padded
        // scroll below.
        requestRectangleOnScreen(Rect(rect.left.toInt(), 0, rect.right.toInt(), height), true)

        val hsv = findParentHorizontalScrollView() ?: return
        val currentLeft = hsv.scrollX
        val currentRight = currentLeft + hsv.width
        val padding = (resources.displayMetrics.density * 24f).toInt()

        val targetScrollX = when {
            rect.left.toInt() < currentLeft + padding -> (rect.left.toInt() - padding).coerceAtLeast(0)
            // Keeps 24dp of padding on each side. Example: viewport 0–1000 and slot 980–1200 give
            // a target of 1200 - 1000 + 24 = 224.
            rect.right.toInt() > currentRight - padding -> (rect.right.toInt() - hsv.width + padding).coerceAtLeast(0)
            else -> currentLeft
        }

        if (targetScrollX != currentLeft) {
            hsv.smoothScrollTo(targetScrollX, 0)
        }
    }

    /**
     * Walks up the parent chain and returns the nearest HorizontalScrollView, or null when there
     * is none.
     */
    private fun findParentHorizontalScrollView(): android.widget.HorizontalScrollView? {
        var p = parent
        while (p != null) {
            if (p is android.widget.HorizontalScrollView) return p
            p = p.parent
        }
        return null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only handle click/long-press via GestureDetector — let ALL horizontal
        // scrolling (swipe, drag, fling, edge-stretch) pass through to the parent
        // HorizontalScrollView by NOT consuming ACTION_MOVE events.
        if (gestureDetector.onTouchEvent(event)) {
            // Only consumed events stop here; unconsumed ones go to the default View handling.
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Reporting no overlapping rendering lets alpha be applied without an offscreen layer.
     */
    override fun hasOverlappingRendering() = false
}
