/* Stand-in for the MPAndroidChart library (JitPack only, no registry serves it): the members this app calls. */
package com.github.mikephil.charting.components;

import java.text.DecimalFormat;

public class YAxis extends AxisBase {
    private boolean scaleLog;

    /** The values are log10 of the quantity: labels show 10 to that power. */
    public void setScaleLog(boolean scaleLog) {
        this.scaleLog = scaleLog;
    }

    /** Labels keep their fixed gap from the axis here. */
    public void setXOffset(float xOffset) {
    }

    @Override
    public String getLabel(float value) {
        if (scaleLog && getValueFormatter() == null) {
            return new DecimalFormat("0.##E0").format(Math.pow(10, value));
        }
        return super.getLabel(value);
    }
}
