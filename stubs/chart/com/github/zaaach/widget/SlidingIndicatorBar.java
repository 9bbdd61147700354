/* Stand-in for com.github.zaaach.widget.SlidingIndicatorBar (no registry serves it): the members this app calls. */
package com.github.zaaach.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A short rounded bar at the top of a bottom sheet; it bends down as the sheet is dragged. */
public class SlidingIndicatorBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float bendingRatio;

    public SlidingIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** 0 draws a straight bar; 1 bends its middle down by the full height. */
    public void setBendingRatio(float ratio) {
        bendingRatio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getHeight() / 3f;
        paint.setStrokeWidth(stroke);
        Path path = new Path();
        path.moveTo(stroke, stroke);
        path.quadTo(getWidth() / 2f, stroke + bendingRatio * (getHeight() - 2 * stroke) * 2, getWidth() - stroke, stroke);
        canvas.drawPath(path, paint);
    }
}
