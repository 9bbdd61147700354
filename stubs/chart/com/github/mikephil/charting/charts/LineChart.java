/* Stand-in for the MPAndroidChart library (JitPack only, no registry serves it): the members this app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * Draws each visible data set as a line inside the X axis range (or the window set by
 * setVisibleXRangeMaximum and moveViewToX) and the left axis range, with grid, labels and the
 * description. A tap highlights the nearest entry of a visible, highlight-enabled set.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private Entry highlightEntry;
    private float visibleXRangeMaximum = Float.NaN;
    private float viewLeft = Float.NaN;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoomEnabled = true;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return scaleXEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    /** Pinch, drag and scale gestures are not handled here; a tap highlights. */
    public void setPinchZoom(boolean enabled) {
    }

    /** Entries are read when drawing, so a redraw shows the ones added since. */
    public void notifyDataSetChanged() {
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
    }

    public void moveViewToX(float x) {
        viewLeft = x;
        postInvalidate();
    }

    /** The X window drawn: the axis range, narrowed to the visible range from the moved-to X. */
    private float[] getVisibleXRange() {
        float lo = xAxis.getAxisMinimum(), hi = xAxis.getAxisMaximum();
        if (!Float.isNaN(viewLeft)) lo = Math.max(lo, viewLeft);
        if (!Float.isNaN(visibleXRangeMaximum)) hi = Math.min(hi, lo + visibleXRangeMaximum);
        return new float[]{lo, hi};
    }

    private RectF content() {
        return new RectF(56 * density, 8 * density, getWidth() - 8 * density, getHeight() - 24 * density);
    }

    private float toPixelX(RectF c, float[] x, float value) {
        return c.left + (value - x[0]) / (x[1] - x[0]) * c.width();
    }

    private float toPixelY(RectF c, float value) {
        return c.bottom - (value - axisLeft.getAxisMinimum()) / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * c.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF c = content();
        float[] x = getVisibleXRange();
        if (c.width() <= 0 || c.height() <= 0 || !(x[1] > x[0]) || !(axisLeft.getAxisMaximum() > axisLeft.getAxisMinimum())) return;
        paint.setTextSize(10 * density);
        drawAxis(canvas, c, xAxis, x[0], x[1], true);
        if (axisLeft.isEnabled()) drawAxis(canvas, c, axisLeft, axisLeft.getAxisMinimum(), axisLeft.getAxisMaximum(), false);
        canvas.save();
        canvas.clipRect(c);
        List<LineDataSet> sets = data == null ? java.util.Collections.emptyList() : data.getDataSets();
        for (LineDataSet set : sets) {
            if (!set.isVisible()) continue;
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            Path path = new Path();
            List<Entry> entries = set.getEntries();
            boolean first = true;
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float px = toPixelX(c, x, e.getX()), py = toPixelY(c, e.getY());
                if (first) path.moveTo(px, py);
                else path.lineTo(px, py);
                first = false;
            }
            canvas.drawPath(path, paint);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                for (int i = 0; i < entries.size(); i++) {
                    Entry e = entries.get(i);
                    canvas.drawCircle(toPixelX(c, x, e.getX()), toPixelY(c, e.getY()), set.getCircleRadius() * density, paint);
                }
            }
        }
        canvas.restore();
        if (highlightEntry != null) {
            float px = toPixelX(c, x, highlightEntry.getX()), py = toPixelY(c, highlightEntry.getY());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF666666);
            paint.setStrokeWidth(density);
            canvas.drawLine(px, c.top, px, c.bottom, paint);
            if (marker != null) {
                MPPointF offset = marker.getOffsetForDrawingAtPoint(px, py);
                canvas.save();
                canvas.translate(px + offset.x, py + offset.y);
                marker.draw(canvas);
                canvas.restore();
            }
        }
        if (description.isEnabled() && description.getText() != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(description.getTextColor());
            paint.setTextSize(description.getTextSize() * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), c.right, getHeight() - 4 * density, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawAxis(Canvas canvas, RectF c, AxisBase axis, float min, float max, boolean horizontal) {
        for (float value : axis.getLabelValues(min, max)) {
            float p = horizontal ? c.left + (value - min) / (max - min) * c.width() : toPixelY(c, value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(axis.getGridColor());
                paint.setStrokeWidth(density / 2);
                paint.setPathEffect(axis.getGridDashedLine());
                if (horizontal) canvas.drawLine(p, c.top, p, c.bottom, paint);
                else canvas.drawLine(c.left, p, c.right, p, paint);
                paint.setPathEffect(null);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            String label = axis.getLabel(value);
            if (horizontal) canvas.drawText(label, p - paint.measureText(label) / 2, c.bottom + 12 * density, paint);
            else canvas.drawText(label, c.left - paint.measureText(label) - 4 * density, p + 4 * density, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getAxisLineColor());
        paint.setStrokeWidth(axis.getAxisLineWidth() * density);
        if (horizontal) canvas.drawLine(c.left, c.bottom, c.right, c.bottom, paint);
        else canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) highlightNearest(event.getX(), event.getY());
        return true;
    }

    /** Highlights the entry nearest to a tapped point, within 40 dp, or clears the highlight. */
    private void highlightNearest(float tapX, float tapY) {
        RectF c = content();
        float[] x = getVisibleXRange();
        float best = 40 * density;
        highlight = null;
        highlightEntry = null;
        List<LineDataSet> sets = data == null ? java.util.Collections.emptyList() : data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            if (!set.isVisible() || !set.isHighlightEnabled()) continue;
            List<Entry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (e.getX() < x[0] || e.getX() > x[1]) continue;
                float d = (float) Math.hypot(toPixelX(c, x, e.getX()) - tapX, toPixelY(c, e.getY()) - tapY);
                if (d < best) {
                    best = d;
                    highlight = new Highlight(e.getX(), e.getY(), s);
                    highlightEntry = e;
                }
            }
        }
        if (highlight != null) {
            if (marker != null) marker.refreshContent(highlightEntry, highlight);
            if (listener != null) listener.onValueSelected(highlightEntry, highlight);
        } else if (listener != null) {
            listener.onNothingSelected();
        }
        invalidate();
    }
}
