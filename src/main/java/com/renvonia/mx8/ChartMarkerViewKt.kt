package com.renvonia.mx8

/**
 * Values of ChartMarkerView.chartMode that choose marker formatting.
 */
internal const val ChartType_LINE =0;
internal const val ChartType_Rate =1;
internal const val ChartType_LOG = 2;
