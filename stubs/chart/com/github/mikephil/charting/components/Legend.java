/* Stand-in for the MPAndroidChart library (JitPack only, no registry serves it): the members this app calls. */
package com.github.mikephil.charting.components;

/** The legend is never drawn here; the app switches it off. */
public class Legend {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
