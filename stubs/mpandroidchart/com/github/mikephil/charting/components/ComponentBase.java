// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reached here
// serves: only the members that MainActivity calls.
package com.github.mikephil.charting.components;

public class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
