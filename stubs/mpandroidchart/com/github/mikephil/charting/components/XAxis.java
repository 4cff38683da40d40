// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reached here
// serves: only the members that MainActivity calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis extends ComponentBase {

    // The stand-in draws its labels below the chart, one at each point
    public enum XAxisPosition { BOTTOM }

    private float labelRotationAngle;
    private IndexAxisValueFormatter valueFormatter;

    public void setPosition(XAxisPosition position) {
    }

    public void setGranularity(float granularity) {
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IndexAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
