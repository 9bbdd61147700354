/*
 * Drives an MPAndroidChart LineChart with eight fixed series and keeps its axes fitted to the
 * incoming data. The constructor configures the chart, then the axes and selection forwarding,
 * then the series; after that, callers append points through addEntry or addMultiEntry. Those
 * calls track the running minimum and maximum y and the largest x, and rescale the left axis
 * through updateYAxisRange. updateChartVisuals then slides the X window to end at the newest x and
 * redraws. resetDataSets restores the no-data state, and selections reach the listener set by
 * setOnChannelSelectionListener.
 */
package com.renvonia.mx8

import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import java.text.DecimalFormat
import java.util.ConcurrentModificationException

import kotlin.math.abs
import kotlin.math.min

/**
 * chartType is compared with ChartType_LINE, ChartType_Rate and ChartType_LOG to choose the
 * initial left-axis range, the label formatter and the rescaling rule; any other value keeps
 * library defaults and is never rescaled.
 */
class ChartManager(private val lineChart: LineChart, private val chartType: Int) {
    /**
     * Bound to the main looper, so the redraw posted by toggleCurveVisibility runs on the UI
     * thread whichever thread calls it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled with eight sets by initLineDataSets; these same objects back the chart's LineData, so
     * entries added to them appear once the chart is notified.
     */
    private val lineDataSets = mutableListOf<LineDataSet>()

    /**
     * The sentinels -1000 and 1e9 mark "no data yet"; updateYAxisRange skips until both have been
     * replaced, so a real first reading of exactly -1000 or 1e9 counts as no data.
     */
    private var maxY=-1000f;
    private var minY = 1e9f;//y相关
    /**
     * Largest x accepted so far; -1 means none yet, so a first point at x=0 still passes the x >
     * xmaxval test in addEntry.
     */
    private var xmaxval=-1f;

    /**
     * Width in x units of the window updateChartVisuals shows; with xmaxval 25 and width 10 the
     * axis spans 15 to 25.
     */
    private var maxVisiblePoints:Float=10f//x相关

    /**
     * Null until setOnChannelSelectionListener is called, and selections are dropped while it is
     * null.
     */
    private var listener: OnChartSelectionListener? = null

    interface OnChartSelectionListener {
        fun onChartValueSelected(xValue: Float, yValue: Float, dataSetIndex: Int)
    }

    /**
     * configureAxis must run before initLineDataSets because resetDataSets and updateYAxisRange
     * later overwrite the ranges set here.
     */
    init {
        configureChart()
        configureAxis()
        initLineDataSets()
        Log.e("ChartManager","init ");
    }

    private fun configureChart() {
        with(lineChart) {
            description.apply {
                text = " "
                textColor = Color.BLACK
                textSize = 10f
                isEnabled = true
            }
            isDoubleTapToZoomEnabled = false // 禁止双击缩放
            setBackgroundColor(Color.WHITE)
            isTouchEnabled = true
            isDragEnabled = true             // 允许拖动整个图表
            setScaleEnabled(true)
            isScaleXEnabled = true           // 允许 X 轴缩放
            setPinchZoom(false)              // 禁用默认的双指缩放，使用双轴独立缩放
            this.isScaleYEnabled=true;

        }
    }

    private fun configureAxis() {
        with(lineChart.xAxis) {
            setDrawGridLines(true)
            position = XAxis.XAxisPosition.BOTTOM
            axisLineWidth = 1f
            granularity = 0.1f
            axisLineColor = Color.parseColor("#8C6A26")
            textColor = Color.parseColor("#8C6A26")
            gridColor = Color.parseColor("#C4B77A")
        }

        // The false flag lets the library round label positions instead of forcing exactly ten
        // labels.
        lineChart.xAxis.setLabelCount(10,false)

        with(lineChart.xAxis){
            axisMinimum = 0f  // 初始 X 轴最小值
            axisMaximum = 100f
            isGranularityEnabled=true
            gridDashedLine = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        }

        val leftAxis = lineChart.axisLeft

        leftAxis.apply {
            setDrawGridLines(true)
            axisLineWidth = 1f
            axisLineColor = Color.parseColor("#8C6A26")
            textColor = Color.parseColor("#8C6A26")
            gridColor = Color.parseColor("#C4B77A")
            setLabelCount(10,false)


            // Initial left-axis ranges per chart type; updateYAxisRange replaces them as soon as
            // both a minimum and a maximum have been seen.
            if(chartType== ChartType_LINE){
                granularity=0.01f
                axisMinimum=0f
                axisMaximum=100f;
            }else if(chartType== ChartType_Rate){
                granularity=0.001f
                axisMinimum=-10f
                axisMaximum=10f;

            } else if(chartType== ChartType_LOG){
                granularity=0.0001f;
                axisMinimum=0f
                axisMaximum=10f;

            }

            isGranularityEnabled=true;
            // Only LOG charts skip ScientificValueFormatter; every other type, including unknown
            // ones, gets it.
            if(chartType==ChartType_LOG){
                setScaleLog(true);
                setXOffset(10f);
            }else{
                valueFormatter = ScientificValueFormatter()
            }
            gridDashedLine = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        }

        lineChart.axisRight.isEnabled = false

        lineChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                e?.let {
                    // If the highlight is null, the elvis return leaves onValueSelected without
                    // calling the listener.
                    listener?.onChartValueSelected(it.x, it.y, h?.dataSetIndex ?: return)
                }
            }

            override fun onNothingSelected() {
                Log.d("ChartSelection", "No value selected")
            }
        })
    }

    private fun initLineDataSets() {
        val colors = listOf(
            Color.parseColor("#3498DB"), // 蓝色
            Color.parseColor("#E67E22"), // 橙色
            Color.parseColor("#2ECC71"), // 绿色
            Color.parseColor("#9B59B6"), // 紫色
            Color.parseColor("#E74C3C"), // 红色
            Color.parseColor("#F1C40F"), // 黄色
            Color.parseColor("#1ABC9C"), // 青色
            Color.parseColor("#34495E")  // 深蓝色
        )

        try{
            lineDataSets.clear()
            // The range 0..7 is inclusive, giving eight sets labelled R 0 to R 7, and i %
            // colors.size maps them one-to-one onto the eight colors.
            for (i in 0 .. 7) {
                val entries = mutableListOf<Entry>()
                val dataSet = LineDataSet(entries, "R ${i }")
                dataSet.apply {
                    color = colors[i % colors.size]
                    lineWidth = 1f
                    setDrawCircles(true)
                    setCircleColor(colors[i % colors.size])
                    circleRadius = 1f
                    mode = LineDataSet.Mode.LINEAR
                    setDrawValues(false)
                }
                lineChart.legend.isEnabled=false;
                lineDataSets.add(dataSet)
            }
            // The list is spread into LineData so that each set becomes one of the chart's data
            // sets, with indices matching lineDataSets.
            lineChart.data=LineData(*lineDataSets.toTypedArray())
            lineChart.invalidate()
        }catch (e:Exception){
            Log.e("ChartManager","Error setting up data sets",e)
        }
    }

    /**
     * Labels exactly zero as "0", magnitudes above 10000 in scientific form (25000 becomes 2.5E4),
     * and the rest with up to two decimals (3.14159 becomes 3.14, 0.001 becomes 0).
     */
    class ScientificValueFormatter : ValueFormatter() {
        private val scientificFormat = DecimalFormat("0.###E0")
        private val regularFormat = DecimalFormat("#.##") // 根据需要调整小数位数

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return if (value == 0f) {
                "0"  // 0 值直接返回 "0"
            } else {
                // 根据值的大小选择格式
                val absValue = Math.abs(value)
                if (absValue > 10000 || absValue <= 0) {
                    scientificFormat.format(value)  // 科学计数法
                } else {
                    regularFormat.format(value)  // 普通格式
                }
            }
        }
    }

    /**
     * Worked ranges: LINE with min=max=50 gives 35 to 65, and with min 20 and max 80 gives 10 to
     * 1000 because the top is at least 1000. LOG with max 3 gives -2 to 8 and ignores minY. Rate
     * with min=max=1 gives -3 to 5, and with min -1 and max 2 the margin is 6, so the axis spans
     * -7 to 8.
     */
    private fun updateYAxisRange(){
        if(maxY==-1000f||minY==1e9f)return;

        if (chartType == ChartType_LINE) { // 基于当前值动态调整范围
            if(maxY==minY){
                // 添加 30% 的上边距和 30% 的下边距
                val upperMargin = 0.3f * maxY // 30% 的上边距
                val lowerMargin = 0.3f * maxY // 30% 的下边距
                lineChart.axisLeft.axisMaximum = maxY + upperMargin
                lineChart.axisLeft.axisMinimum = (maxY - lowerMargin).coerceAtLeast(0f) // 禁止负数
            }else{
                lineChart.axisLeft.axisMaximum = (maxY * 1.5f).coerceAtLeast(1e3f) // 最大值至少为 1000
                lineChart.axisLeft.axisMinimum = (minY *0.5f).coerceAtLeast(0f)// 禁止负数
            }
        } else if(chartType == ChartType_LOG){ // 基于当前值动态调整范围
            val LOG_UNI = 5f // 上下边距
            lineChart.axisLeft.axisMaximum = maxY+LOG_UNI
            lineChart.axisLeft.axisMinimum = maxY-LOG_UNI
        }else if(chartType == ChartType_Rate){ // 基于当前值动态调整范围
            if(maxY==minY){
                val margin=4f;
                lineChart.axisLeft.axisMaximum = maxY + margin
                lineChart.axisLeft.axisMinimum = maxY - margin
            }else{
                val margin=2f*abs(maxY-minY)
                lineChart.axisLeft.axisMaximum = maxY+margin
                lineChart.axisLeft.axisMinimum = (min(minY - margin,maxY))
            }
        }
    }

    /**
     * With no data, xmaxval is -1, so the axis spans 0 to 1. Notifying LineData first recomputes
     * its bounds before the chart recalculates, and postInvalidate allows this call from a non-UI
     * thread.
     */
    fun updateChartVisuals()
    {
        lineChart.xAxis.axisMaximum = 1f.coerceAtLeast(xmaxval)
        lineChart.xAxis.axisMinimum =  (0f.coerceAtLeast(xmaxval - maxVisiblePoints));

        val lineData = lineChart.data
        lineData.notifyDataChanged()

        lineChart.notifyDataSetChanged()

        lineChart.postInvalidate()

    }
    /**
     * Puts back the sentinels so updateYAxisRange stays idle until new data arrives. Only LINE and
     * Rate get their initial left-axis ranges back; other types keep the current range.
     */
    fun resetDataSets() {

        maxY=-1000f;
        minY= 1e9f;//y相关
        xmaxval=-1f;

        lineChart.xAxis.axisMinimum = 0f
        lineChart.xAxis.axisMaximum = 100f


        if(chartType== ChartType_LINE){
            lineChart.axisLeft.setAxisMinimum(0f)
            lineChart.axisLeft.setAxisMaximum(100f)
        }else if(chartType== ChartType_Rate){
            lineChart.axisLeft.setAxisMinimum(-10f)
            lineChart.axisLeft.setAxisMaximum(10f)
        }

        try{
            // Also undoes toggleCurveVisibility, so every curve is shown and selectable again with
            // zero entries.
            lineDataSets.forEach { dataSet ->
                // 重新开启所有曲线
                dataSet.isVisible = true
                // 重新启用高亮显示
                dataSet.isHighlightEnabled = true

                // 清除数据
                dataSet.clear()
            }
        }catch (e:Exception){
            Log.e("ChartManager","Error resetting data sets",e)
        }
    }
    /**
     * Shows the whole series from 0 to xmaxval rather than the sliding window; it does nothing to
     * the maximum while no point with x above 0 has been recorded.
     */
    fun setVisibleXRange(){
        lineChart.xAxis.axisMinimum = 0f
        if(xmaxval>0f)
        {
            Log.e("invalidate",xmaxval.toString())
            lineChart.xAxis.axisMaximum = xmaxval
            lineChart.setVisibleXRangeMaximum(xmaxval)

            lineChart.moveViewToX(0f)
        }
    }
    /**
     * Visibility and highlighting flip together, so a hidden curve cannot be picked; an index
     * outside 0..7 is only logged.
     */
    fun toggleCurveVisibility(index: Int) {
        if (index >= 0 && index < lineDataSets.size) {
            val dataSet = lineDataSets[index]
            dataSet.isVisible = !dataSet.isVisible

            // 切换高亮显示状态
            dataSet.isHighlightEnabled = !dataSet.isHighlightEnabled
            handler.post {  lineChart.invalidate() }
        } else {
            Log.e("ChartManager", "Index out of bounds: $index")
        }
    }

    fun addEntry(index: Int, xValue: Float, yValue: Float) {
        if (index >= 0 && index < lineDataSets.size) {

            // Each new extreme rescales immediately, before the x check below, so updateYAxisRange
            // may run twice for one point.
            if(yValue >maxY){
                maxY=yValue
                updateYAxisRange()
                Log.d("DataLogging", " minY: $minY, maxY: $maxY")
            }

            if(yValue <minY)
            {
                minY = yValue
                updateYAxisRange()
                Log.d("DataLogging", " minY: $minY, maxY: $maxY")
            }

            // 仅对大于当前最大值的x值生效
            if(xValue>xmaxval)
            {
                // xmaxval is shared by all eight sets, so after set 0 receives x=5, a point for
                // set 1 at x=5 is ignored.
                val dataSet = lineDataSets[index]
                try {
                    dataSet.addEntry(Entry(xValue, yValue))
                }catch (e:ConcurrentModificationException){
                    Log.e("ChartManager",e.toString())
                }

                xmaxval = xValue
            }
        } else {
            Log.e("ChartManager", "Index out of bounds: $index")
        }
    }

    /**
     * Distributes values round-robin, with element i going to set i % 8; ten values fill sets 0 to
     * 7 and then sets 0 and 1. Unlike addEntry, it does not compare x with xmaxval.
     */
    fun addMultiEntry(values:List<Pair<Float,Float>>){

        if (values.isEmpty()) {
            Log.d("DataLogging", "列表为空，跳过处理")
            return
        }
        // 遍历values更新每个数据集
        values.forEachIndexed{ index, (xValue, yValue) ->
            // 确定当前元素应该添加到哪个数据集
            val dataSetIndex = index % 8
            val dataSet = lineDataSets[dataSetIndex]

            // 添加数据到对应的数据集
            try {
                dataSet.addEntry(Entry(xValue, yValue))

            }catch (e:ConcurrentModificationException){
                Log.e("ChartManager",e.toString())
            }


            if(yValue >maxY){
                maxY=yValue
                updateYAxisRange()
            }

            if(yValue <minY)
            {
                minY = yValue
                updateYAxisRange()
            }
        }
        // xmaxval becomes the x of the last pair, not the largest x in the list.
        xmaxval=values.last().first
    }

    /**
     * The library draws this view at the highlighted entry.
     */
    fun setMarkerView(markerView: MarkerView) {
        lineChart.marker = markerView
    }

    fun setOnChannelSelectionListener(listener: OnChartSelectionListener) {
        this.listener = listener
    }

    /**
     * Accepts any positive float, fractional values included, despite the log text; the value only
     * takes effect at the next updateChartVisuals call.
     */
    fun setMaxVisiblePoints(newMaxPoints: Float) {
        if (newMaxPoints <= 0f) {
            Log.e("ChartManager", "Invalid maxVisiblePoints value: $newMaxPoints. Must be a positive integer.")
            return
        }
        maxVisiblePoints = newMaxPoints
    }
}
