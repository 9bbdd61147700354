/*
 * Draws the tooltip for a highlighted chart point, formats its value according to chartMode and
 * tints the bubble with the selected line's color. The library calls refreshContent to fill the
 * text for each highlight, then calls getOffsetForDrawingAtPoint to keep the bubble inside the
 * chart. In log mode the stored value is turned back into ohms before units are chosen.
 */
package com.renvonia.mx8

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

import kotlin.math.pow

/**
 * Values of ChartMarkerView.chartMode and ChartManager.chartType that choose marker formatting
 * and the Y axis.
 */
internal const val ChartType_LINE =0;
internal const val ChartType_Rate =1;
internal const val ChartType_LOG = 2;

class ChartMarkerView(
    private val context: Context,
    private val layoutResource: Int,
    private val lineChart: LineChart,
    private val chartMode: Int // ChartType_LINE, ChartType_Rate, ChartType_LOG
) : MarkerView(context, layoutResource) {
    private val tvContent: TextView = findViewById(R.id.tvContent)

    init {
        //设置导标背景
        background = ContextCompat.getDrawable(context, R.drawable.marker_background);
    }

    override fun refreshContent(e: Entry, highlight: Highlight) {
        var yValue = e.y
        // In log mode an entry holds log10 of the resistance, so y = 3.5 becomes about 3162.28
        // ohms.
        if(chartMode == ChartType_LOG) {
            yValue =  10.0.pow(yValue.toDouble()).toFloat()
        }
        //yValue 转换K M 单位
        var unit = "Ω"
        // The unit is chosen on the restored value, so 3162.28 becomes about 3.162 with the unit
        // KΩ. Values below 1000, including negatives, stay in Ω.
        val valueInUnit = if (yValue < 1e3) {
            yValue.toString()
        } else if (1e3 <= yValue && yValue <= 999999f) {
            unit = "KΩ"
            (yValue / 1e3).toString()
        } else {
            unit = "MΩ"
            (yValue / 1e6).toString()
        }
        val lineData = lineChart.data
        val selectedDataSetIndex = highlight.dataSetIndex
        val selectedLineDataSet = lineData.getDataSetByIndex(selectedDataSetIndex)
        //选中数据，对应提示框选线
        val lineDataSet = selectedLineDataSet as? LineDataSet
        // The bubble takes the line's color only when the highlighted set is a LineDataSet and the
        // background is a GradientDrawable; otherwise it keeps its current color.
        if (lineDataSet != null) {
            val lineColor = lineDataSet.color
            val background = background
            val shape = if (background is GradientDrawable) background else null
            shape?.setColor(lineColor)
        }
        if(chartMode == ChartType_LINE){
            tvContent.text = "R: $valueInUnit $unit"
        }else if(chartMode == ChartType_Rate){
            // Rate mode skips unit scaling and shows the raw y with four decimals and a percent
            // sign.
            val yFloat = String.format("%.4f",e.y)
            tvContent.text = "$yFloat %"
        }else if(chartMode == ChartType_LOG){
            // Log mode parses the unit-scaled text back into a number to round it to three
            // decimals, giving for example "R: 3.162 KΩ".
            val yFloat = String.format("%.3f",valueInUnit.toFloat())
            tvContent.text = "R: $yFloat ${unit}"
        }
        // 调用父类刷新内容
        super.refreshContent(e, highlight)
    }


    override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
        // 默认提示框显示在 Entry 数据项的右边
        var x = 10f
        var y = 10f
        // 如果提示框超出图表右边界，调整位置到左侧
        if (posX + width + 10f > lineChart.width) {
            x = -width.toFloat() - 10f
        }
        // 如果提示框超出图表顶部边界，调整位置到底部
        if (posY - height - 10f < 0) {
            y = 10f
        } else {
            y = -height.toFloat() - 10f
        }
        return MPPointF(x, y)
    }
}
