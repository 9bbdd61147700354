/*
 * Builds two TextViews with the left and right segment backgrounds, each taking half the width
 * through weight 1. A tap on either calls select, which marks that segment selected and colors its
 * text white and the other colorPrimary. select then passes the view and its index to the listener
 * registered by setOnSegmentViewClickListener.
 */
package com.renvonia.mx8.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.renvonia.mx8.R

/**
 * Two side-by-side segments; a tap selects one and reports its index (0 left, 1 right).
 */
class SegmentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val segments: List<TextView>
    private var listener: ((View, Int) -> Unit)? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SegmentView)
        // A size given in the layout is already in pixels, so it is applied with COMPLEX_UNIT_PX;
        // the 14sp default is converted to pixels first to match.
        val textSize = typedArray.getDimension(R.styleable.SegmentView_segTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics))
        typedArray.recycle()
        segments = listOf(R.drawable.segment_left_background, R.drawable.segment_right_background).mapIndexed { index, background ->
            TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setBackgroundResource(background)
                setOnClickListener { select(index) }
                addView(this, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
        }
        // Segment 0 starts selected without calling the listener.
        select(0, false)
    }

    private fun select(index: Int, report: Boolean = true) {
        segments.forEachIndexed { i, segment ->
            segment.isSelected = i == index
            segment.setTextColor(if (i == index) Color.WHITE else context.getColor(R.color.colorPrimary))
        }
        // Tapping the segment that is already selected reports it again.
        if (report) listener?.invoke(segments[index], index)
    }

    fun setSegmentText(text: CharSequence, index: Int) {
        // Only indexes 0 and 1 exist; any other index throws.
        segments[index].text = text
    }

    fun setOnSegmentViewClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }
}
