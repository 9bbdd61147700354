/* Stand-in for the MPAndroidChart library (JitPack only, no registry serves it): the members this app calls. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/** Turns an axis value into its label; the default keeps two decimals. */
public class ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("#.##");

    public String getAxisLabel(float value, AxisBase axis) {
        return format.format(value);
    }
}
