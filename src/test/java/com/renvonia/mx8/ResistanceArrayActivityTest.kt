package com.renvonia.mx8

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.renvonia.mr256.view.MatrixView
import com.renvonia.mx8.activity.ResistanceArrayActivity
import com.renvonia.mx8.meter.StandInMeter
import com.renvonia.mx8.meter.idle
import com.renvonia.mx8.view.BatteryView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResistanceArrayActivityTest {
    /**
     * Scales a reading to 0..1 between the limits in Float and clamps it; grey truncates that
     * times 255. For 1 525 000 Ω between 100 kΩ and 5 MΩ: 1.425e6 / 4.9e6 = 0.291, and × 255 = 74.
     */
    private fun scale(value: Double, min: Double, max: Double) = ((value.toFloat() - min.toFloat()) / (max.toFloat() - min.toFloat())).coerceIn(0f, 1f).toDouble()
    private fun grey(value: Double, min: Double, max: Double) = (scale(value, min, max) * 255).toInt()

    @Test
    fun aRunDrawsEachCellAsAGreyLevelWithFpsReadoutAndBattery() {
        val (meter, controller, matrix) = openMatrix()
        val screen = controller.get()
        assertEquals(StandInMeter.Mode.MATRIX, meter.mode)
        // Index i reads 100 000 + 75 000·i Ω. Index 19 is cell (2,3) and reads 1 525 000; index 63
        // reads 4 825 000, still under 5 MΩ.
        for (i in 0 until 64) meter.matrixResistances[i] = 100_000.0 + i * 75_000.0
        run(200)
        assertEquals(80, BatteryView::class.java.getDeclaredField("power").apply { isAccessible = true }.get(screen.findViewById(R.id.horizontalBattery)))

        // A tap before the run already shows the point readout.
        tapCell(matrix, 2, 3)
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.textView).visibility)

        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        run(1500)
        // The exact command string sent on start is matched as the last one with this prefix,
        // since other commands may follow it.
        assertEquals("310201000000000000000000000092", meter.commands.last { it.startsWith("3102") })
        for (i in 0 until 64) {
            assertEquals(meter.matrixResistances[i].toFloat(), matrix.getPixelValueSave(i / 8, i % 8))
            // With no settings applied, grey levels follow the 100 kΩ to 5 MΩ range.
            assertEquals(grey(meter.matrixResistances[i], 100_000.0, 5_000_000.0), matrix.getPixelGrayScaleSave()[i / 8][i % 8])
        }
        val fps = Regex("FPS : (\\d+\\.\\d)").matchEntire(screen.findViewById<TextView>(R.id.fpsTextView).text)!!.groupValues[1].toDouble()
        // The FPS text has one decimal, and the range is wide because run() lets real wall-clock
        // time pass.
        assertTrue(fps in 3.0..11.0)
        assertEquals("Point : (3 , 4)   R : 1.525MΩ", screen.findViewById<TextView>(R.id.textView).text)

        // A second press stops the run. It sends the other command of the pair and sets FPS back
        // to 0.0.
        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        run(200)
        assertEquals("310200000000000000000000000092", meter.commands.last())
        assertEquals("FPS : 0.0", screen.findViewById<TextView>(R.id.fpsTextView).text)
    }

    /**
     * An empty minimum is refused with a toast and the dialog stays open. Valid entries close it,
     * send the command, set the limits on every cell and are saved.
     */
    @Test
    fun settingsSetEveryCellsLimitsReverseColourAndSendTheCommand() {
        val (meter, controller, matrix) = openMatrix()
        val screen = controller.get()
        screen.findViewById<ImageButton>(R.id.imageButton_setting).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editText_Min).setText("")
        dialog.findViewById<Button>(R.id.button_set).performClick()
        assertEquals("Please enter valid numeric resistance values", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.editText_Min).setText("1")
        // Unit position 1 scales by 1000 and position 2 by 1 000 000, so "1" and "2" give the 1000
        // Ω and 2 000 000 Ω limits checked below.
        dialog.findViewById<Spinner>(R.id.unitSpinner_min).setSelection(1)
        dialog.findViewById<EditText>(R.id.editText_Max).setText("2")
        dialog.findViewById<Spinner>(R.id.unitSpinner_max).setSelection(2)
        dialog.findViewById<Switch>(R.id.switch_color_reverse).isChecked = true
        dialog.findViewById<SeekBar>(R.id.seekBar).progress = 50
        dialog.findViewById<Switch>(R.id.switch_fast_sampling).isChecked = true
        idle()
        dialog.findViewById<Button>(R.id.button_set).performClick()
        assertTrue(!dialog.isShowing)
        assertEquals("3101003201" + "00000000000000000092", meter.commands.last())
        assertEquals(listOf(1000f, 2_000_000f), listOf(matrix.getLowLimitValue(7, 7), matrix.getHighLimitValue(7, 7)))

        meter.matrixResistances.fill(500_500.0)
        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        run(400)
        // With reverse colour on, grey is (1 − scale) × 255. For 500 500 Ω: 499 500 / 1 999 000 =
        // 0.2499, and 0.7501 × 255 = 191.
        assertEquals(((1 - scale(500_500.0, 1000.0, 2_000_000.0)) * 255).toInt(), matrix.getPixelGrayScaleSave()[4][4])
        // The raw texts are saved, not the scaled ohms, together with both spinner positions, the
        // switch and the seek bar.
        val saved = screen.getSharedPreferences("MX8Preferences", Context.MODE_PRIVATE)
        assertEquals(listOf("1", "2", true, 1, 2, 50), listOf(saved.getString("minResistance", ""), saved.getString("maxResistance", ""),
            saved.getBoolean("colorReverse", false), saved.getInt("minUnitSpinnerPosition", 0), saved.getInt("maxUnitSpinnerPosition", 0), saved.getInt("seekBar", 0)))
    }
}
