/*
 * Shows a bottom-sheet dialog for chart settings: channels, mode, sample speed, fast sampling and
 * the maximum number of visible points. Its controls are loaded from the "MX8Preferences" store.
 * On the set button it builds a hex command for ECBLE.writeBLECharacteristicValue, reports the
 * choices through OnChannelSelectionListener, saves them and closes. onCreate fixes the call
 * order, so the channel and text listeners are attached only after the saved values are restored
 * and restoring does not fire them. Dragging the sheet down scrolls its decor view, and releasing
 * past a quarter of its height dismisses it.
 */
package com.renvonia.mx8.activity

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast
import com.github.zaaach.widget.SlidingIndicatorBar
import com.renvonia.mx8.R

class DialogSettingChart(context: Context) : Dialog(context, R.style.bottom_dialog) {

    /**
     * handleSetButtonClick calls these in order: channel numbers 1 to 8, then the mode code, then
     * the parsed point count.
     */
    interface OnChannelSelectionListener {
        fun onChannelsSelected(selectedChannels: List<Int>)

        fun onModeSelected(mode: Int)
        fun onSetMaxVisiblePoints(number: Float)
    }


    private var selectAll: CheckBox? = null
    private var speedSeekBar: SeekBar? = null
    private var lineSpeedFirst: Switch? = null
    private var listener: OnChannelSelectionListener? = null
    /**
     * loadPreferences and setupSeekBar read the same keys that savePreferences writes.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("MX8Preferences", Context.MODE_PRIVATE)
    private var indicatorBar: SlidingIndicatorBar? = null
    /**
     * startY holds the y of the last handled touch and moveY the latest delta, which ACTION_UP
     * uses to check the drag direction.
     */
    private var moveY = 0f
    private var startY = 0f
    /**
     * Captured when the dialog is constructed; onTouchEvent scrolls this view to drag the sheet.
     */
    private var decorView: View? = window?.decorView
    private val TAG = "SettingDialog"

    private lateinit var multiChannelSet: LinearLayout
    private lateinit var multiChannelCheckBoxes: List<CheckBox>

    private var editTextMaxVisible: EditText? = null


    fun setOnChannelSelectionListener(listener: OnChannelSelectionListener) {
        this.listener = listener
    }

    /**
     * loadPreferences needs the views from initializeComponents. initView reads the restored mode
     * and assigns editTextMaxVisible, which setupListeners then watches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_chart_setting)

        setupWindowAttributes()
        initializeComponents()
        loadPreferences()
        initView()
        setupListeners()
        setupSeekBar()
    }

    private fun setupWindowAttributes() {
        window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.setting_dialog)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun initializeComponents() {
        speedSeekBar = findViewById(R.id.line_speed_seekBar)
        lineSpeedFirst = findViewById(R.id.switch_line_fast_sampling)
        selectAll = findViewById(R.id.checkBox_select_all)
        indicatorBar = findViewById(R.id.indicator_bar)
        multiChannelSet = findViewById(R.id.multiChannelSet)!!
        // List order maps to channels: index 0 is channel 1 and index 7 is channel 8, for both the
        // preference keys and the numbers sent to the listener.
        multiChannelCheckBoxes = listOf(
            findViewById(R.id.checkBoxMultiChannel1),
            findViewById(R.id.checkBoxMultiChannel2),
            findViewById(R.id.checkBoxMultiChannel3),
            findViewById(R.id.checkBoxMultiChannel4),
            findViewById(R.id.checkBoxMultiChannel5),
            findViewById(R.id.checkBoxMultiChannel6),
            findViewById(R.id.checkBoxMultiChannel7),
            findViewById(R.id.checkBoxMultiChannel8)
        )
    }

    private fun setupListeners() {
        selectAll?.setOnCheckedChangeListener { _, isChecked ->
            setAllCheckBoxes(isChecked)
        }

        findViewById<Button>(R.id.button_set)?.setOnClickListener {
            handleSetButtonClick()
        }

        // Only visibility changes here; handleSetButtonClick reads the mode from the radio
        // buttons.
        findViewById<RadioButton>(R.id.singleMode).setOnClickListener {
            multiChannelSet.visibility = View.GONE
        }

        findViewById<RadioButton>(R.id.multiMode).setOnClickListener {
            multiChannelSet.visibility = View.VISIBLE
        }

        // Keep the select-all box in sync with the channel checkboxes
        multiChannelCheckBoxes.forEach { checkBox ->
            checkBox.setOnCheckedChangeListener { _, _ ->
                updateSelectAllState()
            }
        }

        editTextMaxVisible?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty field keeps any earlier error. A value below 5 sets an error.
                // Non-integer text clears it, because toIntOrNull yields null.
                if (!s.isNullOrEmpty()) {
                    val value = s.toString().toIntOrNull()
                    if (value != null && value < 5) {
                        editTextMaxVisible!!.error = "最小值为 5"
                    }else{
                        editTextMaxVisible!!.error = null
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Checks select-all only when every channel box is checked; with seven of eight checked it is
     * cleared without unchecking the other boxes.
     */
    private fun updateSelectAllState() {
        val allChecked = multiChannelCheckBoxes.all { it.isChecked }
        selectAll?.setOnCheckedChangeListener(null) // 暂时移除监听器，避免递归调用
        selectAll?.isChecked = allChecked
        selectAll?.setOnCheckedChangeListener { _, isChecked ->
            setAllCheckBoxes(isChecked)
        }
    }

    private fun handleSetButtonClick() {
        try {
            val fastSamplingValue = lineSpeedFirst?.isChecked == true
            val fastSamplingValueStr = if (fastSamplingValue) "01" else "00"
            val speedProgress = speedSeekBar?.progress ?: 1
            // Progress becomes at least four lowercase hex digits: 100 gives "0064", and a missing
            // seek bar falls back to 1, giving "0001".
            val speedProgressStr = speedProgress.toString(16).padStart(4, '0')

            // The command is a fixed prefix, the speed digits, "01" or "00" for fast sampling, and
            // a fixed tail; with progress 100 and fast sampling on, it starts 3101006401.
            val chartSettingCommand = "3101$speedProgressStr$fastSamplingValueStr" + "00000000000000000092"

            val selectedChannels = mutableListOf<Int>()
            multiChannelCheckBoxes.forEachIndexed { index, checkBox ->
                if (checkBox.isChecked) {
                    // Checkbox index 2 is reported as channel 3.
                    selectedChannels.add(index + 1)
                }
            }


            // Returning here keeps the dialog open and skips sending and saving, so the device and
            // preferences only change after at least one channel is chosen.
            if (selectedChannels.isEmpty()) {
                Toast.makeText(context, "请至少选择一个通道", Toast.LENGTH_SHORT).show()
                return
            }
            // A blank or non-numeric field throws NumberFormatException, caught below, before
            // anything is sent, applied or saved; the dialog stays open.
            val maxVisiblePoints = editTextMaxVisible?.text.toString().toFloat()

            printLogWithLineNumber(chartSettingCommand)
            // Sent only after the channel check and the number parse have both passed, and before
            // any listener call.
            ECBLE.writeBLECharacteristicValue(chartSettingCommand,true)

            listener?.onChannelsSelected(selectedChannels)

            // Mode code is 1 for single, 2 for multi and 0 if neither button is checked.
            var mode = if (findViewById<RadioButton>(R.id.singleMode).isChecked) 1 else 0
            if (findViewById<RadioButton>(R.id.multiMode).isChecked) {
                mode = 2
            }
            listener?.onModeSelected(mode)

            listener?.onSetMaxVisiblePoints(maxVisiblePoints)
            Log.d(TAG, "Selected Channels: $selectedChannels")



            // Saving follows the listener calls, so an early return or a failed parse leaves the
            // stored settings as they were.
            savePreferences()
            dismiss()
        } catch (e: NumberFormatException) {
            Toast.makeText(context, "Please enter valid numeric resistance values", Toast.LENGTH_SHORT).show()
        }
    }

    private fun printLogWithLineNumber(message: String) {
        // stackTrace[0] is the frame of this method and stackTrace[1] its caller's, whose line is
        // logged.
        val lineNumber = Exception().stackTrace[1].lineNumber
        Log.d(TAG, "$message - Line number: $lineNumber")
    }

    private fun setupSeekBar() {
        // 100 is used when nothing has been saved yet.
        val initialSpeedProgress = sharedPreferences.getInt("speed_line_seekBar", 100)
        speedSeekBar?.progress = initialSpeedProgress
    }

    private fun loadPreferences() {
        // 加载 RadioGroup 状态
        findViewById<RadioGroup>(R.id.mode_radioGroup)?.apply {
            // The stored value is a radio button view id; singleMode is checked when none was
            // saved.
            check(sharedPreferences.getInt("mode_radioGroup", R.id.singleMode))
        }
        // 加载 Switch 状态
        lineSpeedFirst?.apply {
            // Fast sampling defaults to on. The point field defaults to "10" and every channel box
            // to checked.
            isChecked = sharedPreferences.getBoolean("line_speedFirst", true)
        }
        // 加载最大点数
        findViewById<EditText>(R.id.editText_MaxVisiblePoints).setText(
            sharedPreferences.getString("editText_MaxVisiblePoints", "10") ?: "10"
        )

        // 加载 CheckBox 状态
        multiChannelCheckBoxes.forEachIndexed { index, checkBox ->
            checkBox.isChecked = sharedPreferences.getBoolean("checkBox$index", true)
        }


    }

    private fun savePreferences() {
        val modeRadioGroup = findViewById<RadioGroup>(R.id.mode_radioGroup)
        with(sharedPreferences.edit()) {
            // checkedRadioButtonId is -1 when no button is checked, and that value is stored as it
            // is.
            putInt("mode_radioGroup", modeRadioGroup.checkedRadioButtonId)
            multiChannelCheckBoxes.forEachIndexed { index, checkBox ->
                putBoolean("checkBox$index", checkBox.isChecked)
            }
            putString("editText_MaxVisiblePoints", findViewById<EditText>(R.id.editText_MaxVisiblePoints).text.toString())
            speedSeekBar?.apply {
                putInt("speed_line_seekBar", progress)
            }
            lineSpeedFirst?.apply {
                putBoolean("line_speedFirst", isChecked)
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so reopening the dialog shows the new values.
            apply()
        }
    }


    private fun initView() {
        if(findViewById<RadioButton>(R.id.multiMode).isChecked){
            multiChannelSet.visibility = View.VISIBLE
        }else{
            multiChannelSet.visibility = View.GONE
        }

        // Must be assigned before setupListeners, which attaches the TextWatcher through this
        // field.
        editTextMaxVisible = findViewById<EditText>(R.id.editText_MaxVisiblePoints)
        // Brings select-all in line with the channel boxes that loadPreferences restored.
        updateSelectAllState()
    }

    private fun setAllCheckBoxes(isChecked: Boolean) {
        multiChannelCheckBoxes.forEach { it.isChecked = isChecked }
    }

    /**
     * Always returns true, consuming every touch that reaches the dialog for the drag gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> startY = event.y
            MotionEvent.ACTION_MOVE -> {
                moveY = event.y - startY
                val absoluteScrollY = decorView!!.scrollY
                if (absoluteScrollY <= 0) {
                    // While the sheet is at rest, an upward move of more than one pixel is
                    // ignored, so the sheet cannot be pushed above its place.
                    if (absoluteScrollY == 0 && moveY < -1) {
                        return true
                    }
                    // A downward drag makes moveY positive and scrollY negative, which moves the
                    // content down. startY is reset, so each move scrolls only by the step since
                    // the last event.
                    decorView!!.scrollBy(0, (-moveY).toInt())
                    startY = event.y
                    // Grows as the sheet is pulled down: scrollY -200 on an 800-pixel view gives
                    // -3 * (-0.25) = 0.75.
                    val bendingRatio = -3 * (decorView!!.scrollY.toFloat() / decorView!!.height)
                    indicatorBar?.setBendingRatio(bendingRatio)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Dismisses only when the sheet is pulled more than a quarter of its height and
                // the last move was downward; with height 800, scrollY -250 passes and -150 does
                // not.
                if (decorView!!.scrollY < -decorView!!.height / 4 && moveY > 0) {
                    dismiss()
                }
                // Runs whether or not the dialog was dismissed, so the next showing starts flat
                // with no bend.
                decorView!!.scrollTo(0, 0)
                indicatorBar?.setBendingRatio(0f)
            }
        }
        return true
    }
}
