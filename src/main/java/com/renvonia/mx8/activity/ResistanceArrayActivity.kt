/*
 * Shows the 8×8 resistance grid streamed from the sensor over BLE, and lets the user start and
 * stop streaming, pick cells, record, and adjust the display. Each packet from ECBLE goes through
 * processAndSetPixelValues. That method updates the battery view, counts FPS, decodes 64
 * three-byte readings into MatrixView, and, while recording data, appends a snapshot to the temp
 * file on the main thread. Cell selections come back through selectedPixelInter into selectIndices
 * and selectPixelIndex; the decoder uses the latter to label one cell, and the line button hands
 * the former to ActivityDetailLineChart. isRunning gates decoding, while isSaveData and
 * isSaveVideo are set by the record dialog and read by the save button and the decoder.
 */
package com.renvonia.mx8.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.renvonia.mr256.view.MatrixView
import com.renvonia.mr256.view.SaveNameDialog
import com.renvonia.mx8.R
import com.renvonia.mx8.utils.SaveDataFile
import com.renvonia.mx8.view.BatteryView
import com.renvonia.mx8.view.RecordDialog
import com.renvonia.mx8.view.RecordListener
import com.renvonia.mx8.view.SelectedPixelInter

/**
 * Implements DialogSettingArray.OnSetListener so the settings dialog can push range and colour
 * changes straight into matrixView.
 */
class ResistanceArrayActivity : AppCompatActivity() , DialogSettingArray.OnSetListener {
    private var batteryView: BatteryView? = null
    /**
     * Converts MatrixView's (row, column) pairs into flat indices row * 8 + column, so (2, 3)
     * becomes 19, matching the order in which processAndSetPixelValues decodes cells.
     */
    private val selectedPixelInter = object : SelectedPixelInter {
        override fun selectedPixel(selectedPixels: List<Pair<Int, Int>>) {
            val singleList = mutableListOf<Int>();
            selectedPixels.forEach { selectedPixel ->
                val selectIndex = selectedPixel.first * 8 + selectedPixel.second
                singleList.add(selectIndex);
                // Overwritten on every pass, so selectPixelIndex ends as the last pair in the
                // list, and that cell's reading is the one written to textView.
                selectPixelIndex = selectIndex;
            }

            val textView = findViewById<TextView>(R.id.textView)
            // Shown once a selection exists; unSelectedPixel hides it again.
            textView.visibility = View.VISIBLE

            // Replaced rather than merged, so the list mirrors whatever MatrixView last reported.
            selectIndices = singleList
        }

        // MatrixView passes the cells still selected after the removal, and selectIndices takes
        // them.
        override fun unSelectedPixel(unSelectedPixels: List<Pair<Int, Int>>) {
            val singleList = mutableListOf<Int>()
            unSelectedPixels.forEach { selectedPixel ->
                val selectIndex = selectedPixel.first * 8 + selectedPixel.second
                singleList.add(selectIndex);
            }
            // selectPixelIndex is left as it was, so the decoder keeps writing that cell's text
            // even while textView is hidden.
            selectIndices = singleList
            val textView = findViewById<TextView>(R.id.textView)
            textView.visibility = View.INVISIBLE
        }
    }
    /**
     * In milliseconds: two taps on the line button closer than this count as a double tap, and a
     * single tap's action is delayed by the same amount so the second tap can cancel it.
     */
    private val DOUBLE_CLICK_THRESHOLD = 500
    private var lastClickTime: Long = 0
    private var matrixView: MatrixView? = null
    private lateinit var batteryReadScheduler: BatteryReadScheduler
    /**
     * True while the line button is in its first state; the first single tap switches MatrixView
     * to multi-cell selection and clears this, and the next single tap opens the chart.
     */
    private var isMaxSelectionOne = true
    private val handler = Handler(Looper.getMainLooper())
    var selectIndices: MutableList<Int> = mutableListOf();
    val TAG = "ADFFF";
    private  var dialogSettingArray: DialogSettingArray? = null;
    private var isRunning = false;
    private var isShowDetailChart = false;
    private var isSaveData = false;
    private var isSaveVideo = false;

    /**
     * Flat index (0–63) of the cell whose reading is shown in textView; it starts at the cell
     * labelled (1, 1).
     */
    private var selectPixelIndex = 0;

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_resistance_array)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

       initializeComponents()
       setupListeners()
       // Prepares the temp file before any packet can be recorded into it by
       // tempFileWritePixelData.
       SaveDataFile.createTempFile()

        batteryReadScheduler = BatteryReadScheduler()

        // Every notification from ECBLE is routed to the decoder, battery packets included.
        ECBLE.setOnBLECharacteristicValueChangeBytes{ data ->
            processAndSetPixelValues(data)
        }

        batteryView = findViewById<BatteryView>(R.id.horizontalBattery)
    }

    private fun initializeComponents() {
        matrixView = findViewById(R.id.matrixView)
        matrixView?.selectedPixelInter = selectedPixelInter

    }

    private fun setupListeners() {
        // Single-tap actions of the line button are posted on this handler, so a second tap can
        // drop them with removeCallbacksAndMessages without touching the activity-wide handler.
        val uiHandler = Handler(Looper.getMainLooper())

        // 设置按钮
        val imageButtonSetting = findViewById<ImageButton>(R.id.imageButton_setting)
        imageButtonSetting.setOnClickListener {
            dialogSettingArray = DialogSettingArray(this)
            dialogSettingArray!!.setOnSetListener(this)
            dialogSettingArray!!.show()
            // The dialog clears the field when it closes, so a later tap always builds a new one.
            dialogSettingArray!!.setOnDismissListener {
                // 对话框关闭后释放引用
                dialogSettingArray = null
            }
            vibrate()
        }

        // 返回按钮
        val imageButtonBack = findViewById<ImageButton>(R.id.imageButton_back)
        imageButtonBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // 详细图表按钮和双击检测
        val imageButtonLine = findViewById<ImageButton>(R.id.imageButton_line)
        imageButtonLine.setOnClickListener {
            val clickTime = System.currentTimeMillis()
            if (clickTime - lastClickTime < DOUBLE_CLICK_THRESHOLD) {
                // Double tap: cancels the pending single-tap action posted by the previous tap,
                // then leaves selection mode.
                uiHandler.removeCallbacksAndMessages(null)
                Toast.makeText(
                    applicationContext,
                    "退出选择",
                    Toast.LENGTH_SHORT
                ).show()
                imageButtonLine.setImageResource(R.drawable.icon_fold)
                matrixView?.clearSelection()
                isMaxSelectionOne = true
            } else {
                // Single tap: acted on only after the threshold passes, and only if no second tap
                // arrived to cancel it.
                uiHandler.postDelayed({
                    if (isMaxSelectionOne) {
                        matrixView?.updateMaxSelection(8)
                        Toast.makeText(
                            applicationContext,
                            "选择位点",
                            Toast.LENGTH_SHORT
                        ).show()
                        imageButtonLine.setImageResource(R.drawable.icon_fold_click)
                        isMaxSelectionOne = false
                    } else {
                        // A null matrixView yields null here, which is not equal to 0, so that
                        // case goes on to open the chart.
                        val noneSelected = matrixView?.selectedPixels?.size == 0
                        if (noneSelected) {
                            isMaxSelectionOne = false
                            Toast.makeText(
                                applicationContext,
                                "请选择至少一个点",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@postDelayed
                        }
                        Toast.makeText(
                            applicationContext,
                            "操作成功",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Copied into an ArrayList because putIntegerArrayListExtra needs that
                        // type; the values are the flat 0–63 indices.
                        val selectIndicesArrayList = ArrayList(selectIndices)
                        val intent = Intent(this, ActivityDetailLineChart::class.java)
                        intent.putIntegerArrayListExtra("select_indices_key", selectIndicesArrayList)
                        startActivity(intent)
                    }
                }, DOUBLE_CLICK_THRESHOLD.toLong())
            }
            lastClickTime = clickTime;
            vibrate()
        }

        // 运行/停止按钮
        val imageButtonRun = findViewById<ImageButton>(R.id.imageButton)
        imageButtonRun.setOnClickListener {
            // Stopping also resets the FPS label and lets the screen sleep; starting keeps the
            // screen on while frames stream.
            if (isRunning) {
                ECBLE.writeBLECharacteristicValue(stopCMD, true)
                imageButtonRun.setImageResource(R.drawable.icon_play)
                findViewById<TextView>(R.id.fpsTextView).text = "FPS : 0.0"
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else {
                ECBLE.writeBLECharacteristicValue(startCMD, true)

                imageButtonRun.setImageResource(R.drawable.icon_stop)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            vibrate()
            // Flipped after the command is written; the decoder ignores pixel data while this is
            // false.
            isRunning = !isRunning
            vibrate()
        }

        val imageButtonSave = findViewById<ImageButton>(R.id.imageButton_save)
        imageButtonSave.setOnClickListener{
            // When nothing is recording, RecordDialog chooses a mode through recordListener;
            // otherwise this tap ends the recording.
            if (!isSaveData && !isSaveVideo) {
                recordListener?.let { listener ->
                    val dialog = RecordDialog(this, listener)
                    dialog.show()
                }
            } else {
                // Maps the flags to SaveNameDialog's codes: both gives 1, data only gives 2, video
                // only gives 3. These differ from onRecordSelected's numbering, where 0 means both
                // and 1 means video.
                val saveType =
                    if (isSaveData && isSaveVideo) {
                        1    // 保存视频和数据
                    } else if (isSaveData) { 2 }
                    else if (isSaveVideo) { 3 }
                    else { 0 }

                // The flags are cleared before the dialog opens, so the decoder stops appending
                // rows at once.
                isSaveData = false
                isSaveVideo = false
                matrixView?.stopRecordVideo()
                SaveNameDialog(this, this, imageButtonSave, saveType)
                imageButtonSave.setImageResource(R.drawable.icon_save)
            }
        }
    }

    /**
     * Passed to RecordDialog, which reports the chosen mode here. Only the video modes start
     * MatrixView's recorder; data recording works through isSaveData, which the decoder checks on
     * every packet.
     */
    private var recordListener: RecordListener?=object:
        RecordListener {
        override fun onRecordSelected(type: Int) {
            when (type) {
                0 -> {
                    // 同时记录数据和视频
                    isSaveData = true;
                    isSaveVideo = true;
                    findViewById<ImageButton>(R.id.imageButton_save).setImageResource(R.drawable.icon_save_click)
                    matrixView!!.startRecordVideo();
                }
                1 -> {
                    // 只记录视频
                    isSaveData = false
                    isSaveVideo = true;
                    findViewById<ImageButton>(R.id.imageButton_save).setImageResource(R.drawable.icon_save_click)
                    matrixView!!.startRecordVideo();
                }
                2 -> {
                    // 只记录数据
                    isSaveData = true;
                    isSaveVideo = false;
                    findViewById<ImageButton>(R.id.imageButton_save).setImageResource(R.drawable.icon_save_click)
                }
                3 -> {
                    // 取消保存
                   isSaveData = false;
                   isSaveVideo = false;
                    findViewById<ImageButton>(R.id.imageButton_save).setImageResource(R.drawable.icon_save)
                }

            }
        }
    }


    private fun tempFileWritePixelData()
    {
        // Snapshot of the 64 values MatrixView holds, as strings in row-major order, with 4096
        // written for every cell when matrixView is null.
        val pixelValues = Array(8) { Array<String?>(8) { null } }
        for (i in 0 until 8) {
            for (j in 0 until 8) {
                val resistance = matrixView?.getPixelValueSave(i, j) ?: 4096f
                pixelValues[i][j] = resistance.toString()
            }
        }
        SaveDataFile.writeRawPixelData(pixelValues);

    }

    /**
     * A 10 ms buzz, using VibratorManager on API 31 and above, VibrationEffect on API 26–30, and
     * the millisecond call below that.
     */
    private fun vibrate() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 及以上版本
            val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val vibrator = vibratorManager.defaultVibrator
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // 旧版本
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        10,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                vibrator.vibrate(10)
            }
        }
    }

    private var lastFrameTime: Long = System.currentTimeMillis()
    private var frameCount: Int = 0
    private var fps: Double = 0.0
    private var isReadout = false
    /**
     * Expects packets of at least 194 bytes: flag bytes at offsets 0 and 1, then 64 cells of three
     * bytes each starting at offset 2.
     */
    private fun processAndSetPixelValues(data: ByteArray) {
        // Battery packets are handled before the isRunning check, so the level updates even while
        // streaming is stopped.
        if (data[0] == 0x31.toByte() && data[1] == 0xFF.toByte()) {
            batteryView!!.setPower(data[2]);
        }

        if (!isRunning) {
           return
        }

        val currentTime = System.currentTimeMillis()
        // FPS window: once at least a second has passed, fps = packets / seconds, so 30 packets
        // over 1,200 ms gives 25.0. The packet that closes a window counts toward the next one.
        val elapsedTime = currentTime - lastFrameTime

        if (elapsedTime >= 1000) { // 每秒输出一次
            fps = frameCount / (elapsedTime / 1000.0)
            frameCount = 0
            lastFrameTime = currentTime

            // 在 UI 线程更新视图
            runOnUiThread {
                val fpsTextView = findViewById<TextView>(R.id.fpsTextView)
                fpsTextView.text = String.format("FPS : %.1f", fps)
            }
        }
        // Counted before the format check, so every packet received while running adds to the
        // rate.
        frameCount++

        // 校验数据包标志字节
        if (data[1].toInt() != 0x00) {
            // Only packets whose second byte is 0x00 carry pixel data; while running, battery
            // packets (0x31 0xFF) also end here.
            println("数据包格式错误")
            return
        }

        // 解析每个数据点的测试电阻
        var index = 2
        // Cells arrive row-major, with i = row * 8 + column, the same layout selectedPixel uses.
        for (i in 0 until 64) {
            val byte1 = data[index++].toUByte().toInt()
            val byte2 = data[index++].toUByte().toInt()
            val byte3 = data[index++].toUByte().toInt()

            // 解析量程标志
            val rangeFlag = byte1 and 0xC0
            // The top two bits of byte1 pick the scale: 0x40 is milli, 0x80 is kilo, and 0x00 and
            // 0xC0 are both unity.
            val multiplier = when (rangeFlag) {
                0x00 -> 1.0
                0x40 -> 1e-3
                0x80 -> 1e3
                0xC0 -> 1e0 // 未使用
                else -> 1.0
            }

            // 清除量程标志，保留高4位
            val highValue = byte1 and 0x0F

            // 拼接最终值
            val value = (highValue shl 16) or (byte2 shl 8) or byte3

            // 换算实际电阻
            val actualResistance = value * multiplier
            // The value uses only byte1's low four bits, so it tops out at 0xFFFFF = 1,048,575
            // before scaling. Example: bytes 0x41 0x02 0x03 give flag 0x40, low nibble 1 and value
            // 0x010203 = 66051; times 1e-3 that is 66.051, shown as "66.051Ω".
            val formattedResistance = if (actualResistance >= 1_000_000) {
                // 显示兆欧
                String.format("%.3fMΩ", actualResistance / 1_000_000)
            } else if (actualResistance >= 1_000) {
                // 显示千欧
                String.format("%.3fkΩ", actualResistance / 1_000)
            } else {
                // 显示欧姆
                String.format("%.3fΩ", actualResistance)
            }

            val row: Int = i / 8
            val col: Int = i % 8
            // Only the cell picked last in selectedPixel is written out, with its row and column
            // shown 1-based.
            if (i == selectPixelIndex) {
                runOnUiThread {
                    val textView = findViewById<TextView>(R.id.textView)
                    textView.text = "Point : (${row + 1} , ${col + 1})   R : $formattedResistance"
                }
            }
            // 更新像素值
            matrixUpdatePixel(row, col, actualResistance.toFloat())
        }
        // When recording data, a snapshot is posted to the main thread after this packet's cells
        // are set; it reads values back through getPixelValueSave rather than using the decoded
        // ones.
        if (isSaveData) {
            handler.post{
                tempFileWritePixelData();
            }
        }
    }

    private fun matrixUpdatePixel(i: Int, j: Int, value: Float) {
        matrixView?.setPixelValue(i, j,  value)
    }

    /**
     * min and max from the settings dialog arrive as Long and are passed to MatrixView as Float
     * limits.
     */
    override fun setResistance(min: Long, max: Long) {
        matrixView?.setAllHighLimitValue(min.toFloat(), max.toFloat())
    }

    override fun setColorReverse(reverseColorCheck: Boolean) {
        matrixView?.toggleColorReverse(reverseColorCheck)
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart called")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume called")
        // Battery polling starts on every resume and is stopped only in onDestroy.
        batteryReadScheduler.startBatteryRead()

    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause called")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop called")
    }

    override fun onRestart() {
        super.onRestart()
        // Registers the decoder again when the activity returns from the stopped state, as
        // onCreate did.
        ECBLE.setOnBLECharacteristicValueChangeBytes{ data ->
            processAndSetPixelValues(data)
        }
        Log.d(TAG, "onRestart called")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("onDestroy","onDestroy");
        // 替换为空回调
        ECBLE.onBLECharacteristicValueChange  { _, _ ->
        }

        ECBLE.onBLEConnectionStateChange  { success, state, error ->
        }
        // Polling ends here, pairing with the start in onResume.
        batteryReadScheduler.stopBatteryRead()
        matrixView?.clearSelection();
    }
}
