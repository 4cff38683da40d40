// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reached here
// serves: only the members that MainActivity calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Holds one line's entries, label, colour and value text style; unlike MPAndroidChart, a null
 * entry list stays null rather than becoming empty.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLUE;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
