/*
 * Builds a bottom-sheet settings dialog that collects a resistance range with units, a
 * colour-reverse switch, a fast-sampling switch and a speed seek bar. It restores these from
 * SharedPreferences when created. Pressing the set button scales the typed values into ohms for
 * the listener, sends one command string through ECBLE, passes the colour-reverse state on, saves
 * everything and closes. onCreate must find the spinners before restoring their positions.
 * Dragging the dialog down moves its decor view and bends the indicator bar; a long enough
 * downward drag dismisses it.
 */
package com.renvonia.mx8.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import com.github.zaaach.widget.SlidingIndicatorBar
import com.renvonia.mx8.R
import java.util.Locale

class DialogSettingArray(context: Context) : Dialog(context, R.style.bottom_dialog) {
    private var vibrator: Vibrator? = null
    private var maxResistance: EditText? = null
    private var minResistance: EditText? = null
    private var colorReverse: Switch? = null
    private var speedFirst: Switch? = null
    private var speedSeekBar: SeekBar? = null
    private var indicatorBar: SlidingIndicatorBar? = null
    private var setButton: Button? = null
    /**
     * startY is the last touch Y seen, and moveY is the latest vertical step; ACTION_UP reads the
     * last step to tell the drag direction.
     */
    private var startY = 0f
    private var moveY = 0f
    /**
     * Captured once in init so that onTouchEvent can scroll the whole dialog window rather than a
     * single child view.
     */
    private var decorView: View? = null
    private var listener: OnSetListener? = null

    private var minUnitSpinner: Spinner? = null
    private var maxUnitSpinner: Spinner? = null
    /**
     * Ohm multipliers (1, 1000 or 1000000) written by the spinner listeners; they stay 0 until a
     * selection callback runs.
     */
    private var minUnit: Int = 0
    private var maxUnit: Int = 0

    /**
     * The same keys are read in initializeViews and setupSeekBar and written in savePreferences,
     * so settings survive between openings of the dialog.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("MX8Preferences", Context.MODE_PRIVATE)

    /**
     * setResistance receives values already multiplied into ohms, so it never sees the unit
     * choice.
     */
    interface OnSetListener {
        fun setColorReverse(isReverse: Boolean)
        fun setResistance(min: Long, max: Long)
    }

    fun setOnSetListener(listener: OnSetListener) {
        this.listener = listener
    }

    init {
        decorView = window?.decorView
    }

    /**
     * setupSpinners must run before initializeViews, because initializeViews restores spinner
     * positions through minUnitSpinner and maxUnitSpinner; in the other order both would still be
     * null and the restore would be skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_array_setting)
        setupWindow()
        setupSpinners()
        initializeViews()
        setupSeekBar()
        setupSetButton()
    }

    private fun setupWindow() {
        val window = window
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.setting_dialog)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun initializeViews() {
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        minResistance = findViewById(R.id.editText_Min)
        maxResistance = findViewById(R.id.editText_Max)
        speedSeekBar = findViewById(R.id.seekBar)
        indicatorBar = findViewById(R.id.indicator_bar)
        setButton = findViewById(R.id.button_set)
        colorReverse = findViewById(R.id.switch_color_reverse)
        speedFirst = findViewById(R.id.switch_fast_sampling)

        // Restore saved state
        minResistance?.setText(sharedPreferences.getString("minResistance", "0"))
        // With nothing saved, the range opens as 0 to 10.
        maxResistance?.setText(sharedPreferences.getString("maxResistance", "10"))
        colorReverse?.isChecked = sharedPreferences.getBoolean("colorReverse", false)
        speedFirst?.isChecked = sharedPreferences.getBoolean("speedFirst", true)

        // Set the positions of the Spinners
        val minUnitSpinnerPosition = sharedPreferences.getInt("minUnitSpinnerPosition", 0)
        minUnitSpinner?.setSelection(minUnitSpinnerPosition)

        // Default position 2 is MΩ, so a first opening shows 0 Ω to 10 MΩ.
        val maxUnitSpinnerPosition = sharedPreferences.getInt("maxUnitSpinnerPosition", 2)
        maxUnitSpinner?.setSelection(maxUnitSpinnerPosition)
    }

    private fun setupSpinners() {
        minUnitSpinner = findViewById(R.id.unitSpinner_min)
        maxUnitSpinner = findViewById(R.id.unitSpinner_max)

        val units = arrayOf("Ω", "KΩ", "MΩ")
        // One adapter is shared by both spinners, so positions 0, 1 and 2 mean the same unit on
        // each.
        val adapter = ArrayAdapter(context, R.layout.custom_spinner_item, R.id.text1, units)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        minUnitSpinner?.adapter = adapter
        maxUnitSpinner?.adapter = adapter

        minUnitSpinner?.onItemSelectedListener = createUnitSelectedListener { unit -> minUnit = unit }
        maxUnitSpinner?.onItemSelectedListener = createUnitSelectedListener { unit -> maxUnit = unit }
    }

    // Maps the selected unit position to its multiplier (Ω, KΩ, MΩ)
    private fun createUnitSelectedListener(onSelect: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val unit = when (position) {
                0 -> 1
                1 -> 1000
                2 -> 1000000
                else -> 1
            }
            onSelect(unit)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    private fun setupSeekBar() {
        // Defaults to progress 100 when no value has been saved.
        val savedSeekBarProgress = sharedPreferences.getInt("seekBar", 100)
        speedSeekBar?.progress = savedSeekBarProgress
    }

    private fun setupSetButton() {
        setButton?.setOnClickListener {
            try {
                // These conversions serve only as validation: empty or non-integer text, or a
                // value beyond Int range, throws NumberFormatException and reaches the catch
                // below.
                val minHex = Integer.toHexString(minResistance?.text.toString().toInt()).uppercase(Locale.ROOT)
                val maxHex = Integer.toHexString(maxResistance?.text.toString().toInt()).uppercase(Locale.ROOT)

                if (minHex.isNotBlank() && maxHex.isNotBlank()) {
                    // Each typed number is scaled by its spinner's multiplier, so 5 with KΩ
                    // becomes 5000; the product is a Long, so thousands of MΩ do not overflow.
                    listener?.setResistance(minResistance?.text.toString().toLong() * minUnit, maxResistance?.text.toString().toLong() * maxUnit)

                    // The command has a fixed prefix, then the progress in hex padded to four
                    // digits, the two-character flag and a fixed tail; for example, progress 100
                    // becomes "64" and is padded to "0064".
                    val fastSamplingFlag = if (speedFirst?.isChecked == true) "01" else "00"
                    val seekBarProgress = Integer.toHexString(speedSeekBar?.progress ?: 0)
                    val sendStr = "3101" + seekBarProgress.padStart(4, '0') + fastSamplingFlag + "00000000000000000092"
                    printLogWithLineNumber(sendStr)
                    ECBLE.writeBLECharacteristicValue(sendStr, true)

                    colorReverse?.isChecked?.let {
                        listener?.setColorReverse(it)
                    }

                    // Saving comes after the command is sent and before dismiss, so a failed parse
                    // never stores the bad text.
                    savePreferences()
                    dismiss()
                } else {
                    Toast.makeText(context, "Please enter valid resistance values", Toast.LENGTH_SHORT).show()
                }
            } catch (e: NumberFormatException) {
                Toast.makeText(context, "Please enter valid numeric resistance values", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun savePreferences() {
        val editor = sharedPreferences.edit()
        editor.putString("minResistance", minResistance?.text.toString())
        editor.putString("maxResistance", maxResistance?.text.toString())
        colorReverse?.let { editor.putBoolean("colorReverse", it.isChecked) }
        speedFirst?.let { editor.putBoolean("speedFirst", it.isChecked) }
        speedSeekBar?.let { editor.putInt("seekBar", it.progress) }
        // Stores spinner positions rather than multipliers, since setSelection restores by
        // position.
        minUnitSpinner?.let { editor.putInt("minUnitSpinnerPosition", it.selectedItemPosition) }
        maxUnitSpinner?.let { editor.putInt("maxUnitSpinnerPosition", it.selectedItemPosition) }
        editor.apply()
    }

    private fun printLogWithLineNumber(message: String) {
        val stackTrace = Exception().stackTrace
        // Element 0 is this function's own frame and element 1 its caller's, whose line is logged.
        val lineNumber = stackTrace[1].lineNumber
        Log.d(TAG, "$message - Line number: $lineNumber")
    }

    private val TAG = "SettingDialog"

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Masking the action leaves only its type, without any pointer index bits.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> startY = event.y
            MotionEvent.ACTION_MOVE -> {
                moveY = event.y - startY
                // A positive scrollY means the content has been pushed upward, so no further drag
                // is applied.
                if (decorView!!.scrollY > 0) return true
                // At rest, an upward step of more than one pixel is ignored, so the sheet can only
                // be pulled down.
                if (decorView!!.scrollY == 0 && moveY < -1) return true
                // Scrolling by the negated step moves the content down: a 20 px downward drag
                // makes scrollY -20.
                decorView!!.scrollBy(0, (-moveY).toInt())
                startY = event.y
                // The bend grows with the drag distance; with scrollY -100 and a height of 400 it
                // is -3 × -0.25 = 0.75.
                val bend = -3 * (decorView!!.scrollY / decorView!!.height.toFloat())
                indicatorBar?.setBendingRatio(bend)
            }
            MotionEvent.ACTION_UP -> {
                // The dialog closes only when it has been pulled past a quarter of its height and
                // the last step still went down; with a height of 400 it must pass -100.
                if (decorView!!.scrollY < -decorView!!.height / 4 && moveY > 0) {
                    dismiss()
                }
                // The dialog always snaps back and the indicator straightens on release, even when
                // it is dismissed.
                decorView!!.scrollTo(0, 0)
                indicatorBar?.setBendingRatio(0f)
            }
        }
        return true
    }
}
