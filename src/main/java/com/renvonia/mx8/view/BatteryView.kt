/*
 * Draws a battery outline, a terminal cap and a fill sized by the stored level. Color, orientation
 * and starting level come from the Battery styleable when the view is inflated. setPower stores a
 * clamped level, and postInvalidate schedules onDraw on the UI thread. At 20 or below the whole
 * drawing turns red.
 */
package com.renvonia.mx8.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.renvonia.mx8.R

/**
 * Battery outline with a fill for the meter's level (0 to 100), horizontal or vertical as the
 * layout's batteryOrientation says. setPower may be called from any thread.
 */
class BatteryView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var power: Int
    private val color: Int
    private val vertical: Boolean
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Battery)
        color = typedArray.getColor(R.styleable.Battery_batteryColor, Color.rgb(0x43, 0xA0, 0x47))
        // An orientation value of 1 means vertical; any other value draws horizontally.
        vertical = typedArray.getInt(R.styleable.Battery_batteryOrientation, 0) == 1
        power = typedArray.getInt(R.styleable.Battery_batteryPower, 100)
        typedArray.recycle()
    }

    fun setPower(power: Byte) {
        // The byte is read unsigned and then clamped: -106 (0x96) becomes 150, then 100.
        this.power = (power.toInt() and 0xFF).coerceIn(0, 100)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = 2f
        val w = width.toFloat()
        val h = height.toFloat()
        paint.color = if (power <= 20) Color.RED else color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        // The terminal takes a tenth of the long side.
        if (vertical) {
            canvas.drawRect(stroke, h / 10 + stroke, w - stroke, h - stroke, paint)
            paint.style = Paint.Style.FILL
            canvas.drawRect(w / 3, 0f, w * 2 / 3, h / 10, paint)
            // The fill grows up from the bottom inside the outline: with h 100 and power 50, top
            // is 96 - 82 × 0.5 = 55.
            val top = h - stroke * 2 - (h * 0.9f - stroke * 4) * power / 100
            canvas.drawRect(stroke * 2, top, w - stroke * 2, h - stroke * 2, paint)
        } else {
            canvas.drawRect(stroke, stroke, w * 0.9f - stroke, h - stroke, paint)
            paint.style = Paint.Style.FILL
            canvas.drawRect(w * 0.9f, h / 3, w, h * 2 / 3, paint)
            // The fill grows from the left: with w 200 and power 50 it ends at 4 + 172 × 0.5 = 90.
            canvas.drawRect(stroke * 2, stroke * 2, stroke * 2 + (w * 0.9f - stroke * 4) * power / 100, h - stroke * 2, paint)
        }
    }
}
