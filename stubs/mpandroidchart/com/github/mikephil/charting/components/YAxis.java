// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reached here
// serves: only the members that MainActivity calls.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {

    private float axisMinimum = 0f;
    private float axisMaximum = 100f;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
