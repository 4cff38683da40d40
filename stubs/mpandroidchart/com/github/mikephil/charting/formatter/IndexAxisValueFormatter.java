// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reached here
// serves: only the members that MainActivity calls.
package com.github.mikephil.charting.formatter;

import java.util.Collection;

// Labels the x axis: the value at index x is the label of x
public class IndexAxisValueFormatter {

    private final String[] values;

    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = values.toArray(new String[0]);
    }

    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < values.length ? values[index] : "";
    }
}
