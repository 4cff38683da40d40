// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reached here
// serves: only the members that MainActivity calls. This LineChart keeps the data it is given
// and draws each data set as a line between the left axis's minimum and maximum.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.List;

public class LineChart extends View {

    private static final float MARGIN = 60f;

    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawGridBackground = true;
    private LineData data;
    private float visibleXRange = Float.MAX_VALUE;
    private float lowestVisibleX = Float.NaN;

    public LineChart(Context context) {
        super(context);
        paint.setStrokeWidth(3f);
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    // The stand-in has no gestures to switch on or off
    public void setTouchEnabled(boolean enabled) {
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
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

    /**
     * This stub only stores the data; MPAndroidChart's setData also runs notifyDataSetChanged.
     */
    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
    }

    public void moveViewToX(float x) {
        lowestVisibleX = x;
        invalidate();
    }

    /**
     * In this stub this returns the x last passed to moveViewToX, or NaN before any call, whereas
     * MPAndroidChart computes the lowest visible x from the current viewport.
     */
    public float getLowestVisibleX() {
        return lowestVisibleX;
    }

    /**
     * This stub only schedules a redraw; MPAndroidChart also recalculates the data's minimum and
     * maximum and the axis ranges here.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = MARGIN, top = MARGIN, right = getWidth() - MARGIN, bottom = getHeight() - MARGIN;
        if (drawGridBackground) {
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setColor(Color.DKGRAY);
        if (axisLeft.isEnabled()) canvas.drawLine(left, top, left, bottom, paint);
        if (axisRight.isEnabled()) canvas.drawLine(right, top, right, bottom, paint);
        if (xAxis.isEnabled()) canvas.drawLine(left, bottom, right, bottom, paint);
        if (data == null) {
            return;
        }
        float min = axisLeft.getAxisMinimum(), max = axisLeft.getAxisMaximum();
        IndexAxisValueFormatter labels = xAxis.getValueFormatter();
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            float from = Float.isNaN(lowestVisibleX) ? entries.get(0).getX() : lowestVisibleX;
            float range = Math.max(1f, Math.min(visibleXRange, entries.get(entries.size() - 1).getX() - from));
            float lastX = Float.NaN, lastY = 0;
            paint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().density);
            for (Entry e : entries) {
                if (e.getX() < from || e.getX() > from + range) {
                    continue;
                }
                float x = left + (e.getX() - from) / range * (right - left);
                float y = bottom - (e.getY() - min) / (max - min) * (bottom - top);
                paint.setColor(set.getColor());
                if (!Float.isNaN(lastX)) canvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
                paint.setColor(set.getValueTextColor());
                canvas.drawText(String.valueOf(e.getY()), x, y - 10, paint);
                if (labels != null) {
                    canvas.save();
                    canvas.rotate(xAxis.getLabelRotationAngle(), x, bottom + 30);
                    canvas.drawText(labels.getFormattedValue(e.getX()), x, bottom + 30, paint);
                    canvas.restore();
                }
            }
            if (legend.isEnabled()) {
                paint.setColor(set.getColor());
                canvas.drawText(set.getLabel(), left, top - 10, paint);
            }
        }
    }
}
