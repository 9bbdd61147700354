/*
 * Plots resistance readings streamed over BLE as time series, in single-channel or multi-channel
 * mode, on linear, log and ΔR/R0 charts. The BLE callback only queues raw packets in buffer, and
 * one executor thread drains them through splitPackages. That method cuts 27-byte frames, spreads
 * the time since the last packet across their readings, and hands each frame to
 * processChannelValues. processChannelValues decodes eight readings, takes the baseline from the
 * first frame after start, throttles chart points with interval and lastTime, and writes every
 * frame to the temp file. A scheduled task redraws the visible charts every 80 ms while isRunning
 * is true, and the mode and channel choices persist in SharedPreferences between onStop and
 * onCreate.
 */
package com.renvonia.mx8.activity

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.renvonia.mx8.ChannelAdapter
import com.renvonia.mx8.ChartManager
import com.renvonia.mx8.ChartMarkerView
import com.renvonia.mx8.R
import com.renvonia.mx8.utils.SaveDataFile
import com.renvonia.mx8.utils.Utils
import com.renvonia.mx8.view.BatteryView
import com.renvonia.mx8.view.LineDataSaveNameDialog
import com.renvonia.mx8.view.SegmentView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.log10

/**
 * The start and stop commands differ only in the byte after 0x3102 (01 starts, 00 stops);
 * ResistanceArrayActivity sends the same two.
 */
internal const val stopCMD = "310200000000000000000000000092";
internal const val startCMD = "310201000000000000000000000092";
private const val DEFAULT_MODE_CMD = "310002000000000000000000000092";
/**
 * A frame is 27 bytes: 0x31 and a second header byte, eight 3-byte readings at offsets 2–25, and
 * 0x92 at the end.
 */
private val DATA_CMD_LENGTH = 27;
/**
 * Readings per frame; also the number of slots in multiR0Array.
 */
private val CMD_POINT_NUMBER = 8;

// 定义图表类型常量
private const val ChartType_LINE:Int = 0
private const val ChartType_RATE:Int = 1
private const val ChartType_LOG:Int = 2

class ResistanceChartActivity : AppCompatActivity(), DialogSettingChart.OnChannelSelectionListener, ChartManager.OnChartSelectionListener {

    private val TAG = "ResistanceChartActivity"

    private lateinit var batteryReadScheduler: BatteryReadScheduler
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var adapter: ChannelAdapter

    private var chartRefreshTask: ScheduledFuture<*>? = null
    private var lineChartManager: ChartManager? = null
    private var logChartManager: ChartManager? = null
    private var rateChartManager: ChartManager? = null

    private var batteryView: BatteryView? = null
    private var trackTextview: TextView? = null
    private var dialogSettingChart: DialogSettingChart? = null

    /**
     * Visibility the linear and log charts had before switching to ΔR/R0, restored on switching
     * back; both start at 0, which is View.VISIBLE.
     */
    private var linearChartVisible: Int = 0
    private var logChartVisible: Int = 0

    private var isRunning = false
    /**
     * True while the ΔR/R0 segment is shown; selects the rate chart for refresh and percent text
     * for the track label.
     */
    private var isR0Mode = false
    private var isLogMode: Boolean = false
    private var isMultiMode: Boolean = false

    private lateinit var selectIndices: ArrayList<Int>
    private var switchLogOrLinearMode: TabLayout? = null

    private var modeCMD = DEFAULT_MODE_CMD
    /**
     * Time the previous packet arrived; splitPackages derives the time each packet covers from it.
     */
    private var lastReceiveTime = System.currentTimeMillis()
    /**
     * Seconds per reading, recomputed for every packet.
     */
    private var timeStep = 0.0
    /**
     * Minimum x gap in seconds between plotted points. It stays 0.02 until accumulatedTime reaches
     * 400 s, then becomes 0.03 plus 0.0001 per second beyond that, e.g. 0.13 at 1,400 s.
     */
    private var interval = 0.02
    /**
     * Starts 0.2 s before zero, so the first reading after the baseline always passes the interval
     * check.
     */
    private var lastTime: Double = -0.2
    private var accumulatedTime = 0.0
    private var accumulatedXValue = 0.0
    private var accumulatedMultiXValue = 0.0

    /**
     * Filled by the BLE callback and drained by the executor thread; every access holds its lock.
     */
    private val buffer = mutableListOf<ByteArray>()
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set on each start, so the next frame becomes the baseline R0, for one channel or for all
     * eight.
     */
    private var isR0Flag = true
    private var R0 = 0.0
    private var multiR0Array = DoubleArray(8)

    private val handler = Handler(Looper.getMainLooper())
    private val executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(2)

    /**
     * Header bytes skipped before the eight readings in each frame.
     */
    private val discardByteNumber = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_resistance_chart)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        sharedPreferences = getSharedPreferences("MX8Preferences", MODE_PRIVATE)
        initChart()
        initializeComponents()
        setupListeners()
        checkTempFile()
        // Runs last so selectIndices exists before initChannelAdapter needs it in multi mode.
        loadPreferences()
    }

    private fun initChart() {
        setupChart(R.id.chart_line, 0)
        setupChart(R.id.chart_r0, 1)
        setupChart(R.id.chart_log, 2)
    }

    /**
     * Types 0, 1 and 2 map to the linear, ΔR/R0 and log charts; this activity receives value taps
     * from each.
     */
    private fun setupChart(viewId: Int, type: Int) {
        val chart: LineChart = findViewById(viewId)

        val chartManager = ChartManager(chart, type).apply {
            val markerView = ChartMarkerView(this@ResistanceChartActivity, R.layout.marker_view, chart, type)
            setMarkerView(markerView)
            setOnChannelSelectionListener(this@ResistanceChartActivity)
        }

        when (type) {
            0 -> lineChartManager = chartManager
            1 -> rateChartManager = chartManager
            2 -> logChartManager = chartManager
        }
    }

    /**
     * Data left over from an earlier session opens the save-or-discard dialog at launch; otherwise
     * a new temp file is started.
     */
    private fun checkTempFile() {
        if (SaveDataFile.hasDataInTempFile()) {
            showIsSaveDialog()
            Log.d("InitSaveFile", "ResiTemp.csv 中有数据")
        } else {
            Log.d("InitSaveFile", "ResiTemp.csv 中没有数据")
            SaveDataFile.createTempFile()
        }
    }

    private fun initializeComponents() {
        val segmentView: SegmentView = findViewById(R.id.segmentV)
        segmentView.setSegmentText(Utils.getResString(this, R.string.NAL_mi_item0R), 0)
        segmentView.setSegmentText(Utils.getResString(this, R.string.NAL_mi_item1R), 1)
        segmentView.setOnSegmentViewClickListener()
        { view, position ->
            menuSegItemSwitch(position)
        }

        batteryView = findViewById(R.id.horizontalBattery)
        trackTextview = findViewById(R.id.track_textview)

        batteryReadScheduler = BatteryReadScheduler()

        switchLogOrLinearMode = findViewById(R.id.tb_monetary)
        // Tab 0 is linear and tab 1 is log, matching the positions initTabListener checks.
        switchLogOrLinearMode?.newTab()?.apply { text = "Linear/Y-scale" }?.also { switchLogOrLinearMode?.addTab(it) }
        switchLogOrLinearMode?.newTab()?.apply { text = "Log/Y-scale" }?.also { switchLogOrLinearMode?.addTab(it) }
        initTabListener()

        // The callback only queues packets, so decoding never runs on the BLE callback's thread.
        ECBLE.setOnBLECharacteristicValueChangeBytes { data ->
            synchronized(buffer) { buffer.add(data) }
        }
        startProcessingTask()
    }

    private fun initChannelAdapter() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_line)
        // Four tiles per row; each channel is bordered by the colour at its position in colorList.
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        val colorList = listOf("#3498DB", "#E67E22", "#2ECC71", "#9B59B6", "#E74C3C", "#F1C40F", "#1ABC9C", "#34495E")
        // Labels use the stored channel numbers, which processChannelValues treats as 1-based.
        val channelList = selectIndices.map { "CH $it" }
        val visibilityStates = MutableList(channelList.size) { false }

        adapter = ChannelAdapter(
            context = this,
            channelList = channelList,
            borderColorList = colorList,
            clickedStateList = visibilityStates,
            onItemClicked = { channel, index ->
                lineChartManager?.toggleCurveVisibility(index)
                rateChartManager?.toggleCurveVisibility(index)
                logChartManager?.toggleCurveVisibility(index)
            }
        )
        recyclerView.adapter = adapter
    }

    /**
     * Segment 0 shows R with the linear/log tabs, and segment 1 shows ΔR/R0 only; the saved
     * visibilities keep the linear/log choice across the switch.
     */
    private fun menuSegItemSwitch(index: Int) {
        Log.e("menuSegItemSwitch", index.toString())
        when (index) {
            0 -> {
                runOnUiThread {
                    findViewById<TextView>(R.id.textView_title).text = "R(Ω) "
                    val r0Chart = findViewById<LineChart>(R.id.chart_r0)
                    val lineChart = findViewById<LineChart>(R.id.chart_line)
                    val logChart = findViewById<LineChart>(R.id.chart_log)

                    switchLogOrLinearMode?.visibility = View.VISIBLE
                    r0Chart.visibility = View.GONE
                    // restore the linear/log chart state saved when switching to ΔR/R0
                    lineChart.visibility = linearChartVisible
                    logChart.visibility = logChartVisible
                    isR0Mode = false
                }
                Log.e("menuSegItemSwitch", "Segment 0 selected")
            }

            1 -> {
                runOnUiThread {
                    findViewById<TextView>(R.id.textView_title).text = "ΔR/R0 "
                    val r0Chart = findViewById<LineChart>(R.id.chart_r0)
                    val lineChart = findViewById<LineChart>(R.id.chart_line)
                    val logChart = findViewById<LineChart>(R.id.chart_log)

                    linearChartVisible = lineChart.visibility
                    logChartVisible = logChart.visibility
                    r0Chart.visibility = View.VISIBLE
                    switchLogOrLinearMode?.visibility = View.GONE
                    lineChart.visibility = View.GONE
                    logChart.visibility = View.GONE
                    isR0Mode = true
                }
                Log.e("menuSegItemSwitch", "Segment 1 selected")
            }
        }
    }

    private fun initTabListener() {
        switchLogOrLinearMode?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val lineChart = findViewById<LineChart>(R.id.chart_line)
                val logChart = findViewById<LineChart>(R.id.chart_log)
                when (tab.position) {
                    0 -> {
                        lineChart.visibility = View.VISIBLE
                        logChart.visibility = View.GONE
                        isLogMode = false
                    }

                    1 -> {
                        lineChart.visibility = View.GONE
                        logChart.visibility = View.VISIBLE
                        isLogMode = true
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Order matters: data sets are cleared before the start command goes out 100 ms later, and
     * initChannelAdapter builds the lateinit adapter before updateText uses it.
     */
    private fun startTestAction() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isRunning = true
        isR0Flag = true

        lineChartManager?.resetDataSets()
        rateChartManager?.resetDataSets()
        logChartManager?.resetDataSets()
        handler.postDelayed({ ECBLE.writeBLECharacteristicValue(startCMD, true) }, 100)

        findViewById<ImageButton>(R.id.imageButton_chart_start).setImageResource(R.mipmap.ic_stop)
        initChannelAdapter()

        // x restarts at 0 for the new run, and lastReceiveTime is reset so the first packet's time
        // span is measured from now.
        accumulatedXValue = 0.0
        accumulatedMultiXValue = 0.0
        lastReceiveTime = System.currentTimeMillis()

        findViewById<TextView>(R.id.select_textview).text = " "
        adapter.updateText()

        initChartRefreshTask()
    }

    private fun setupListeners() {
        findViewById<ImageButton>(R.id.imageButton_back).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        findViewById<ImageButton>(R.id.imageButton_chart_start).apply {
            setOnClickListener { button ->
                vibrate()
                // Stop: sends the stop command, fits each chart's visible range 100 ms later, and
                // halts the 80 ms redraws and the tile text updates.
                if (isRunning) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    isRunning = false
                    ECBLE.writeBLECharacteristicValue(stopCMD, true)
                    (button as ImageButton).setImageResource(R.mipmap.ic_start)

                    handler.postDelayed({
                        lineChartManager?.setVisibleXRange()
                        rateChartManager?.setVisibleXRange()
                        logChartManager?.setVisibleXRange()
                    }, 100)

                    pauseChartRefresh()
                    adapter.pauseTextRefresh()
                } else {
                    // Start: unsaved data in the temp file opens the save dialog, which starts the
                    // run after either choice.
                    if (SaveDataFile.hasDataInTempFile()) {
                        checkIsSaveDialog()
                        Log.d("InitSaveFile", "ResiTemp.csv 中有数据")
                    } else {
                        Log.d("InitSaveFile", "ResiTemp.csv 中没有数据")
                        SaveDataFile.createTempFile()
                        startTestAction()
                    }
                }
            }
        }

        findViewById<ImageButton>(R.id.imageButton_chart_save).apply {
            setOnClickListener { button ->
                vibrate()
                if (isRunning) {
                    Toast.makeText(this@ResistanceChartActivity, "Please pause and save", Toast.LENGTH_LONG).show()
                } else {
                    // The whole window is captured, so the saved image shows the charts as they
                    // appear on screen.
                    val view: View = window.decorView.rootView
                    val bitmap: Bitmap = captureView(view)
                    LineDataSaveNameDialog(this@ResistanceChartActivity, this@ResistanceChartActivity, button, bitmap)
                }
            }
        }

        findViewById<ImageButton>(R.id.imageButton_chart_setting).apply {
            setOnClickListener { button ->
                vibrate()
                DialogSettingChart(this@ResistanceChartActivity).apply {
                    dialogSettingChart = this
                    setOnChannelSelectionListener(this@ResistanceChartActivity)
                    show()
                    setOnDismissListener {
                        dialogSettingChart = null
                    }
                }
            }
        }
    }

    /**
     * Needs a laid-out view, because createBitmap throws IllegalArgumentException for a width or
     * height of 0.
     */
    private fun captureView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Used before a new run: either button resets the temp file and then starts the test.
     */
    private fun checkIsSaveDialog() {
        val dialog = Dialog(this)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_issave)
        dialog.window?.attributes?.width = (resources.displayMetrics.widthPixels * 0.8).toInt()
        dialog.window?.attributes = dialog.window?.attributes

        val save = dialog.findViewById<Button>(R.id.button_save)
        val cancel = dialog.findViewById<Button>(R.id.button_cancel)
        save.setOnClickListener {
            val appName = "01R-MX8"
            val folderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path + "/$appName/"
            val system = System.currentTimeMillis()
            val date = Date(system)
            // Local time to the second goes into the file name, so saves made in different seconds
            // get different names.
            val dateFormat = SimpleDateFormat("yyyy年MM月dd日_HH mm ss", Locale.getDefault())
            val fileName = "RecoveryData_${dateFormat.format(date)}"
            if (SaveDataFile.saveFile(fileName)) {
                Toast.makeText(this, "文件保存到: $folderName $fileName.csv", Toast.LENGTH_LONG).show()
            } else {
                Log.e("SaveDataFile", "文件保存失败")
                Toast.makeText(this, "文件保存失败", Toast.LENGTH_LONG).show()
            }
            SaveDataFile.createTempFile()
            startTestAction()
            dialog.dismiss()
        }
        cancel.setOnClickListener {
            SaveDataFile.createTempFile()
            dialog.dismiss()
            startTestAction()
        }
        dialog.show()
    }

    /**
     * Used at launch: saving keeps the data under a new name and starts a fresh temp file, while
     * cancelling clears it; neither button starts a run.
     */
    private fun showIsSaveDialog() {
        val dialog = Dialog(this)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_issave)
        dialog.window?.attributes?.width = (resources.displayMetrics.widthPixels * 0.8).toInt()
        dialog.window?.attributes = dialog.window?.attributes

        val save = dialog.findViewById<Button>(R.id.button_save)
        val cancel = dialog.findViewById<Button>(R.id.button_cancel)
        save.setOnClickListener {
            val appName = "01R-MX8"
            val folderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path + "/$appName/"
            val system = System.currentTimeMillis()
            val date = Date(system)
            val dateFormat = SimpleDateFormat("yyyy年MM月dd日_HH mm ss", Locale.getDefault())
            val fileName = "RecoveryData_${dateFormat.format(date)}"
            if (SaveDataFile.saveFile(fileName)) {
                Toast.makeText(this, "文件保存到: $folderName $fileName.csv", Toast.LENGTH_LONG).show()
            } else {
                Log.e("SaveDataFile", "文件保存失败")
                Toast.makeText(this, "文件保存失败", Toast.LENGTH_LONG).show()
            }
            SaveDataFile.createTempFile()
            dialog.dismiss()
        }
        cancel.setOnClickListener {
            SaveDataFile.clearTempFile()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun loadPreferences() {
        modeCMD = sharedPreferences.getString("modeCMD", DEFAULT_MODE_CMD) ?: DEFAULT_MODE_CMD
        isMultiMode = sharedPreferences.getBoolean("isMultiMode", false)
        // Stored as comma-separated channel numbers, so "1,3,5" becomes [1, 3, 5]; an empty string
        // yields an empty list because non-numbers are dropped.
        val savedIndices = sharedPreferences.getString("selectIndices", "") ?: ""
        selectIndices = ArrayList(savedIndices.split(",").mapNotNull { it.toIntOrNull() })

        SaveDataFile.setSaveChannel(selectIndices)
        // The device's mode is set from the saved choice at startup.
        ECBLE.writeBLECharacteristicValue(modeCMD, true)

        Log.e("isMultiMode", isMultiMode.toString())
        if (isMultiMode) {
            findViewById<RecyclerView>(R.id.recyclerView_line).visibility = View.VISIBLE
            initChannelAdapter()
            trackTextview?.visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerView_line).visibility = View.GONE
            trackTextview?.visibility = View.VISIBLE
        }
    }

    private fun savePreferences() {
        // Written in onStop, using the same keys and format that loadPreferences reads.
        val savedIndices = selectIndices.joinToString(",")
        Log.e("isMultiMode", isMultiMode.toString())
        val editor = sharedPreferences.edit()
        editor.putString("modeCMD", modeCMD)
        editor.putBoolean("isMultiMode", isMultiMode)
        editor.putString("selectIndices", savedIndices)
        editor.apply()
    }

    private fun startProcessingTask() {
        // Runs for the activity's life on its single thread, taking packets in arrival order and
        // sleeping 10 ms whenever the queue is empty.
        executor.execute {
            while (true) {
                val data = synchronized(buffer) { if (buffer.isNotEmpty()) buffer.removeAt(0) else null }
                if (data != null) {
                    splitPackages(data)
                } else {
                    Thread.sleep(10)
                }
            }
        }
    }

    private fun splitPackages(data: ByteArray, frameSize: Int = DATA_CMD_LENGTH) {
        val currentTime = System.currentTimeMillis()
        // The gap since the previous packet is shared equally over its frames, then over eight
        // readings. A 54-byte packet arriving 0.1 s after the last one gives 2 frames of 0.05 s
        // each and a timeStep of 0.00625 s.
        val elapsedTime = (currentTime - lastReceiveTime) / 1000.0
        lastReceiveTime = currentTime
        val frameCount = data.size / frameSize
        val timeStepPerFrame = elapsedTime / frameCount
        // each frame carries 8 channel samples
        timeStep = timeStepPerFrame / CMD_POINT_NUMBER

        var index = 0
        // Trailing bytes that don't fill a whole frame are dropped.
        while (index + frameSize <= data.size) {
            val frame = data.copyOfRange(index, index + frameSize)
            // Frames must start with 0x31 and end with 0x92; battery frames are handled even when
            // stopped, and readings only while running.
            if (frame.first() == 0x31.toByte() && frame.last() == 0x92.toByte()) {
                // 0x31 0xFF marks a battery level frame
                if (frame[0] == 0x31.toByte() && frame[1] == 0xFF.toByte()) {
                    batteryView!!.setPower(frame[2])
                } else if (isRunning) {
                    processChannelValues(frame)
                }
            } else {
                Log.e("PackageLogger", "Invalid frame at index $index: ${frame.joinToString(" ") { "%02X".format(it) }}")
            }
            index += frameSize
        }
    }

    private fun processChannelValues(frame: ByteArray) {
        val dataChunks = mutableListOf<Pair<Float, Float>>()
        val multiDataChunks = mutableListOf<Pair<Float, Float>>()
        val multiLogChartDataChunks = mutableListOf<Pair<Float, Float>>()
        // Offsets 2–25 hold eight 3-byte readings; reading index 0 is channel 1.
        val chunks = frame.slice(discardByteNumber until discardByteNumber + 24).chunked(3)

        chunks.forEachIndexed { index, chunk ->
            val powerIndex = chunk[0].toInt() and 0xFF
            val byteMid = chunk[1].toInt() and 0xFF
            val byteLow = chunk[2].toInt() and 0xFF

            // top two bits of the first byte select the scale, the low 20 bits hold the value
            val decimalScale = when (powerIndex and 0xC0) {
                0x40 -> 1e-3
                0xC0 -> 1.0
                0x80 -> 1e3
                else -> 1.0
            }

            val rawValue = (powerIndex shl 16) or (byteMid shl 8) or byteLow
            // Example: bytes 0x80 0x00 0x64 give scale 1e3 and value 100, so 100,000 Ω.
            val baseValue = (rawValue and 0x0FFFFF) * decimalScale

            // Multi mode: all eight readings share one x value per frame, and only channels in
            // selectIndices (1-based) are plotted.
            if (isMultiMode) {
                // Zero or negative readings plot at -4 on the log chart; 1,000 Ω plots at 3.
                val logBaseValue = if (baseValue > 0) log10(baseValue).toFloat() else -4.0F
                // Baseline frame: each channel's reading is stored as its R0, and selected
                // channels plot at 0 %; the flag clears after the eighth reading.
                if (isR0Flag) {
                    multiR0Array[index] = baseValue
                    if (selectIndices.contains(index + 1)) {
                        multiDataChunks.add(Pair(accumulatedMultiXValue.toFloat(), 0.0F))
                        dataChunks.add(Pair(accumulatedMultiXValue.toFloat(), baseValue.toFloat()))
                        multiLogChartDataChunks.add(Pair(accumulatedMultiXValue.toFloat(), logBaseValue))
                    }
                    if (index == 7) {
                        isR0Flag = false
                    }
                } else {
                    if (selectIndices.contains(index + 1)) {
                        val r0 = multiR0Array[index]
                        // Percent change from the channel's baseline: an R0 of 1,000 Ω and a
                        // reading of 1,100 Ω give 10 %.
                        val rate = 100 * ((baseValue - r0) / r0)
                        multiDataChunks.add(Pair(accumulatedMultiXValue.toFloat(), rate.toFloat()))
                        dataChunks.add(Pair(accumulatedMultiXValue.toFloat(), baseValue.toFloat()))
                        multiLogChartDataChunks.add(Pair(accumulatedMultiXValue.toFloat(), logBaseValue))
                    }
                }
            } else {
                // Single mode: the eight readings are treated as one channel sampled timeStep
                // apart. Every reading goes to the file, but only throttled ones go to the charts.
                dataChunks.add(Pair(accumulatedXValue.toFloat(), baseValue.toFloat()))
                // The first reading after start becomes R0 and is always plotted.
                if (isR0Flag) {
                    R0 = baseValue
                    isR0Flag = false
                    rateChartManager?.addEntry(0, accumulatedXValue.toFloat(), 0.0F)
                    lineChartManager?.addEntry(0, accumulatedXValue.toFloat(), baseValue.toFloat())
                } else {
                    // Plots only when at least interval seconds have passed since the last plotted
                    // point.
                    if (accumulatedTime - lastTime >= interval) {
                        val rate = 100 * ((baseValue - R0) / R0)
                        updateTrackText(baseValue, rate)
                        val logBaseValue = if (baseValue > 0) log10(baseValue).toFloat() else -4.0F
                        rateChartManager?.addEntry(0, accumulatedXValue.toFloat(), rate.toFloat())
                        lineChartManager?.addEntry(0, accumulatedXValue.toFloat(), baseValue.toFloat())
                        logChartManager?.addEntry(0, accumulatedXValue.toFloat(), logBaseValue)
                        lastTime = accumulatedTime
                    }
                }
            }
            accumulatedTime += timeStep
            accumulatedXValue += timeStep
        }

        // Advances by one frame's worth of time, the same total the single-mode x advanced by over
        // the eight readings.
        accumulatedMultiXValue += timeStep * CMD_POINT_NUMBER
        if (accumulatedTime >= 400) interval = (accumulatedTime - 400) * 0.0001 + 0.03

        if (isMultiMode) {
            val pointData = dataChunks.map { android.util.Pair(it.first, it.second) }
            // In multi mode the throttle is checked once per frame, and the tile texts update with
            // the plotted values.
            if (accumulatedTime - lastTime >= interval) {
                lineChartManager?.addMultiEntry(dataChunks)
                rateChartManager?.addMultiEntry(multiDataChunks)
                logChartManager?.addMultiEntry(multiLogChartDataChunks)
                adapter.updateMultipleTexts(dataChunks)
                lastTime = accumulatedTime
            }
            // Every frame is written, whether plotted or not.
            SaveDataFile.writeMultiLineData(pointData)
        } else {
            SaveDataFile.writeSingleLineData(dataChunks.map { android.util.Pair(it.first, it.second) })
        }
    }

    /**
     * Called only in single mode. Shows the reading scaled to Ω, KΩ or MΩ (2,500,000 gives 2.5
     * MΩ), or the percent change in ΔR/R0 mode.
     */
    private fun updateTrackText(calculatedValue: Double, rate: Double) {
        val result: String
        val suffix: String
        if (calculatedValue < 1.0E3) {
            result = calculatedValue.toFloat().toString()
            suffix = "Ω"
        } else {
            if (1.0E3 <= calculatedValue && calculatedValue <= 999999.0) {
                result = (calculatedValue / 1.0E3).toString()
                suffix = "KΩ"
            } else {
                result = (calculatedValue / 1.0E6).toString()
                suffix = "MΩ"
            }
        }
        runOnUiThread {
            if (isR0Mode) {
                trackTextview?.text = String.format("%.4f", rate) + "%"
            } else {
                trackTextview?.text = "$result $suffix"
            }
        }
    }

    private fun vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val vibrator = vibratorManager.defaultVibrator
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(10)
            }
        }
    }

    /**
     * Only multi mode updates the label. dataSetIndex is the curve's position in selectIndices, so
     * index 1 of [2, 5] reports CH:5; values of 1,000 and above are scaled, so 1500 shows as 1.5
     * KΩ.
     */
    override fun onChartValueSelected(xValue: Float, yValue: Float, dataSetIndex: Int) {
        val selectTextview: TextView = findViewById(R.id.select_textview)
        val result: String
        val suffix: String
        if (yValue < 1.0E3) {
            result = yValue.toString()
            suffix = "Ω"
        } else {
            if (1.0E3 <= yValue && yValue <= 999999.0) {
                result = (yValue / 1.0E3).toString()
                suffix = "KΩ"
            } else {
                result = (yValue / 1.0E6).toString()
                suffix = "MΩ"
            }
        }

        if (isMultiMode) {
            if (isR0Mode) {
                val rateText = String.format("%.4f", yValue)
                if (dataSetIndex < selectIndices.size) {
                    val actualChannel = selectIndices[dataSetIndex]
                    selectTextview.text = "CH:$actualChannel,  $rateText %"
                } else {
                    Log.e("Error", "Invalid index: $dataSetIndex for selectIndices with size ${selectIndices.size}")
                }
            } else {
                if (dataSetIndex < selectIndices.size) {
                    selectTextview.text = "CH:${selectIndices[dataSetIndex]},  R:$result $suffix"
                } else {
                    Log.e("Error", "Invalid index: $dataSetIndex for selectIndices with size ${selectIndices.size}")
                }
            }
        }
    }

    override fun onChannelsSelected(selectedChannels: List<Int>) {
        // Takes effect from the next frame, since processChannelValues reads selectIndices for
        // every reading; the save channels and the tiles are updated too.
        selectIndices = ArrayList(selectedChannels)
        Log.d("ChannelSelection", "Selected Channels: $selectIndices")
        SaveDataFile.setSaveChannel(selectedChannels)
        initChannelAdapter()
    }

    override fun onModeSelected(mode: Int) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_line)
        // Mode 2 is multi-channel; any other value returns to single-channel with the default
        // command.
        if (mode == 2) {
            recyclerView.visibility = View.VISIBLE
            modeCMD = "310001000000000000000000000092"
            isMultiMode = true
            trackTextview?.visibility = View.GONE
        } else {
            trackTextview?.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            modeCMD = DEFAULT_MODE_CMD
            isMultiMode = false
        }
        // The mode command goes out 100 ms after this call returns.
        handler.postDelayed({ ECBLE.writeBLECharacteristicValue(modeCMD, true) }, 100)

        // A run in progress is marked stopped, so frames are no longer decoded and the redraw task
        // idles.
        if (isRunning) {
            findViewById<ImageButton>(R.id.imageButton_chart_start).setImageResource(R.mipmap.ic_start)
            handler.postDelayed({ lineChartManager?.setVisibleXRange() }, 100)
            isRunning = false
        }
    }

    /**
     * Applies to the linear chart only.
     */
    override fun onSetMaxVisiblePoints(number: Float) {
        lineChartManager?.setMaxVisiblePoints(number)
    }

    /**
     * Stops the decode executor and battery polling, and drops the tile adapter so its pool ends.
     * The scheduled refresh pool is not shut down here.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<RecyclerView>(R.id.recyclerView_line).adapter = null
        executor.shutdown()
        batteryReadScheduler.stopBatteryRead()
        Log.d(TAG, "onDestroy called")
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart called")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume called")
        batteryReadScheduler.startBatteryRead()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause called")
    }

    override fun onStop() {
        super.onStop()
        // Preferences are saved every time the activity leaves the screen.
        savePreferences()
        Log.d(TAG, "onStop called")
    }

    private fun initChartRefreshTask() {
        // Uses a fixed delay, so each redraw waits 80 ms after the previous one ends. The task
        // checks isRunning itself, redraws the rate chart in ΔR/R0 mode, and redraws either the
        // log or the linear chart.
        chartRefreshTask = executorService.scheduleWithFixedDelay({
            if (isRunning) {
                if (isR0Mode) rateChartManager?.updateChartVisuals()
                if (isLogMode) logChartManager?.updateChartVisuals() else lineChartManager?.updateChartVisuals()
            }
        }, 0, 80, TimeUnit.MILLISECONDS)
    }

    private fun pauseChartRefresh() {
        // cancel(false) lets a redraw that is already running finish.
        chartRefreshTask?.cancel(false)
        chartRefreshTask = null
    }
}
