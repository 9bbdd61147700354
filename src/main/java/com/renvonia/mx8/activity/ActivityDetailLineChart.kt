/*
 * Plots live values, shown in ohms, for a chosen set of channels as line curves. On creation it
 * reads the channel list from the intent and builds a grid of channel toggles. It then hands each
 * byte array received through ECBLE to processAndSetPixelValues, which checks and decodes 64
 * values and posts the selected ones to the main thread for ChartManager.addEntry. Separately, a
 * scheduled task calls updateChartVisuals every 120 ms until onDestroy shuts the executor down.
 */
package com.renvonia.mx8.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.renvonia.mx8.ChannelAdapter
import com.renvonia.mx8.ChartManager
import com.renvonia.mx8.ChartMarkerView
import com.renvonia.mx8.R
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val ChartType_LINE = 0;
private const val ChartType_Rate = 1;

class ActivityDetailLineChart : AppCompatActivity(), ChartManager.OnChartSelectionListener {
    private var chartManager: ChartManager? = null // 声明为可空类型
    /**
     * Runs only the refresh task from initChartRefreshTask; onDestroy shuts it down.
     */
    private val executorService = Executors.newScheduledThreadPool(2)
    /**
     * Set when the activity is built, so the first packet's time step covers the time since
     * creation rather than since an earlier packet.
     */
    private var lastReceiveTime = System.currentTimeMillis()
    /**
     * Packet indices (0 to 63) to plot; a channel's position in this list is both its curve index
     * and its toggle index.
     */
    private lateinit var selectIndices: ArrayList<Int>
    private var accumulatedXValue = 0.0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 启用边到边显示，这使得应用程序可以与系统栏占据的屏幕区域重叠。
        enableEdgeToEdge()
        // 设置当前活动的视图，即要显示的UI。
        setContentView(R.layout.activity_detail_line_chart)
        // 设置窗口插入（系统栏）的监听器，以处理系统栏带来的insets。
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            // 获取系统栏的insets。
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 应用这些insets作为当前视图的边距。
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // 返回insets以允许其他视图继续响应这些insets。
            insets
        }


        // 获取折线图控件
        val mLineChart = findViewById<LineChart>(R.id.chart_detail)


        // 初始化 ChartManager
        chartManager = ChartManager(mLineChart, ChartType_LINE)
        // 创建 MarkerView
        val mv = ChartMarkerView(this, R.layout.marker_view, mLineChart, ChartType_LINE)
        // 设置 MarkerView
        chartManager?.setMarkerView(mv)

        // 设置 ChartManager 的监听器
        chartManager?.setOnChannelSelectionListener(this)

        // Initialize selectIndices from Intent
        selectIndices = intent.getIntegerArrayListExtra("select_indices_key")!!
        // Must run after selectIndices is set because the labels come from it; if the intent lacks
        // select_indices_key, the !! throws.
        initChannelAdapter()
        Log.e("DetailLineChartActivity", selectIndices.toString())


        // 初始化"返回"按钮，并设置点击事件。
        findViewById<ImageButton>(R.id.imageButton_back).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        /******************************************************************************************************************/
        //监听返回特征值方法
        ECBLE.setOnBLECharacteristicValueChangeBytes(onBLECharacteristicValueChangeBytes = {
            processAndSetPixelValues(it)
        })
        /******************************************************************************************************************/
        initChartRefreshTask()

    }


    // 图表选中某个点时回调
    override fun onChartValueSelected(xValue: Float, yValue: Float, dataSetIndex: Int) {
        // 使用获取到的值
        val detailSelectTextView = findViewById<TextView>(R.id.detil_select_textview)

        // 自适应单位转换逻辑
        val (value, unit) = when {
            // Picks the unit by size, e.g. 2500 takes the middle branch and shows as 2.5 KΩ.
            yValue < 1_000f -> yValue.toString() to "Ω"
            yValue in 1_000f..999_999f -> (yValue / 1_000.0).toString() to "KΩ"
            else -> (yValue / 1_000_000.0).toString() to "MΩ"
        }
        detailSelectTextView.text = "CH:${dataSetIndex + 1},  R:$value $unit"


    }


    //*********************************************************************************************************
    //************************** 通道选择RecycleView, 并设置 recyclerView  ************************************
    //*********************************************************************************************************

    private fun initChannelAdapter() {
        // 创建一个带有网格布局管理器的RecyclerView，显示4列
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)

        // 构建文字描述列表，每项都是一个字符串，包含行和列的格式化描述
        val itemTexts = selectIndices.map { "(${it/8+1}, ${it%8+1})" }

        // 定义每个按钮的选中颜色
        val itemColors = listOf(
            "#3498DB", "#E67E22", "#2ECC71", "#9B59B6",
            "#E74C3C", "#F1C40F", "#1ABC9C", "#34495E"
        )

        // 初始化一个与按钮数量相匹配的布尔列表，当全为false时明暗显示交错
        val itemSelectedStates = MutableList(itemTexts.size) { false }

        // Labels map an index to (index/8+1, index%8+1), e.g. 19 becomes (3, 4).
        val layoutManager = GridLayoutManager(this, 4)

        recyclerView.layoutManager = layoutManager;

        // The callback gets the item position, which equals the curve index built from the same
        // selectIndices order, so each toggle shows or hides its own curve.
        val adapter = ChannelAdapter(this, itemTexts, itemColors, itemSelectedStates){ _, index ->
            chartManager?.toggleCurveVisibility(index)

        }
        // 设置适配器
        recyclerView.adapter = adapter
    }
    //*********************************************************************************************************


    // 处理接收到的数据包并设置图表
    private fun processAndSetPixelValues(data: ByteArray) {
        // 2 header bytes, then 64 values of 3 bytes each, then 1 end byte: 2 + 192 + 1 = 195.
        val expectedHeaderMMLength = 195
        val startMMByte0: Byte = 0x31 // MM = 49
        val startMMByte1: Byte = 0x00
        val endMMByte0: Byte = 0x92.toByte()

        // A packet with the wrong size or wrong boundary bytes is dropped whole, before
        // lastReceiveTime changes.
        if (data.size != expectedHeaderMMLength ||
            data[0] != startMMByte0 || data[1] != startMMByte1 ||
            data.last() != endMMByte0
        ) {
            println("数据包格式错误")
            return
        }

        val currentTime = System.currentTimeMillis()
        val timeSinceLastReceive = currentTime - lastReceiveTime
        // Spreads the elapsed seconds over the 64 values, e.g. 640 ms gives 0.01 s each, so value
        // i lands (i+1)×0.01 s past the previous packet's x.
        val timeIncrement = (timeSinceLastReceive / 1000.0) / 64
        lastReceiveTime = currentTime

        var startIndex = 2
        val pixelValues = mutableListOf<Triple<Int, Float, Float>>()

        // Value i sits at bytes 2+3i to 4+3i, so i is the packet index matched against
        // selectIndices.
        for (i in 0 until 64) {
            // 提取三个字节并转换为无符号整数
            val byte1 = data[startIndex].toInt() and 0xFF
            val byte2 = data[startIndex + 1].toInt() and 0xFF
            val byte3 = data[startIndex + 2].toInt() and 0xFF
            startIndex += 3


            // 根据最高两位确定乘数
            val multiplier = when (byte1 and 0xC0) {  // 0xC0 = 11000000b
                // The top two bits of the first byte choose the scale, and the 20-bit mask below
                // drops them from the value; e.g. 0x40 0x01 0x00 gives 1e-3 × 256 = 0.256.
                0x00 -> 1.0     // 1倍
                0x40 -> 1e-3    // 10^-3倍
                0x80 -> 1e+3    // 10^3倍
                else -> 1.0
            }

            // 组合成20位整数值（掩码0xFFFFF = 2^20-1）
            val rawValue = ((byte1 shl 16) or (byte2 shl 8) or byte3) and 0xFFFFF
            // 应用乘数计算实际值
            val realValue = rawValue * multiplier

            //线性图增加dx差值
            accumulatedXValue += timeIncrement
            // 检查索引是否在 selectIndices 中
            if (i in selectIndices) {
                // 找到索引在 selectIndices 中的位置
                val channelIndex = selectIndices.indexOf(i)

                // 确保 channelIndex 在有效范围内
                if (channelIndex in 0 until 8) {
                    // 创建 Triple 对象，channelIndex 从 0 到 7
                    val triple = Triple(channelIndex, accumulatedXValue.toFloat(), realValue.toFloat())
                    // channelIndex is the first position of i in selectIndices; only positions 0
                    // to 7 are plotted, one for each of the eight colours.
                    pixelValues.add(triple)
                } else {
                    // 打印错误信息
                    Log.e("char", "Channel index $channelIndex is out of bounds")
                }
            }


        }


        // One post adds all selected values of a packet on the main thread.
        Handler(Looper.getMainLooper()).post {

            for (triple in pixelValues) {
                val (channelIndex, xValue, yValue) = triple
                chartManager?.addEntry(channelIndex, xValue, yValue)
            }

        }

    }

    /**
     * With a fixed delay, each refresh starts 120 ms after the previous one ends; the first starts
     * at once.
     */
    private fun initChartRefreshTask() {
        // 每120ms刷新一次图表
        executorService.scheduleWithFixedDelay({
            chartManager?.updateChartVisuals()
        },
            0, 120, TimeUnit.MILLISECONDS
        )

    }


    // 销毁时停止刷新线程
    override fun onDestroy() {
        super.onDestroy()
        // Lets a running refresh finish but starts no new ones.
        executorService.shutdown()
    }

}
