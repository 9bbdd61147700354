/*
 * Tests the settings dialog of ResistanceChartActivity, opened with its settings button. The first
 * test sets multi mode with channels 1 and 3, speed 200, fast sampling off and five visible
 * points. It checks what the meter receives and runs a chart with those settings. It then opens
 * the screen again to see that the choices were kept. The second test shows that Set keeps the
 * dialog open with a toast on bad input, and that a long downward drag closes it.
 */
package com.renvonia.mx8

import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.renvonia.mx8.activity.ResistanceChartActivity
import com.renvonia.mx8.meter.StandInMeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogSettingChartTest {
    private fun openSettings(chart: ResistanceChartActivity): Dialog {
        chart.findViewById<ImageButton>(R.id.imageButton_chart_setting).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Looks up each channel's checkbox through chartChannelIds, so index 0 is channel 1 and index
     * 2 is channel 3.
     */
    private fun channels(dialog: Dialog) = (1..8).map { dialog.findViewById<CheckBox>(chartChannelIds[it - 1]) }

    /**
     * Initialised with the instance, so it is ready before any test calls channels, even though it
     * is declared after that function.
     */
    private val chartChannelIds = listOf(R.id.checkBoxMultiChannel1, R.id.checkBoxMultiChannel2, R.id.checkBoxMultiChannel3,
        R.id.checkBoxMultiChannel4, R.id.checkBoxMultiChannel5, R.id.checkBoxMultiChannel6, R.id.checkBoxMultiChannel7, R.id.checkBoxMultiChannel8)

    @Test
    fun setSendsTheCommandAndAMultiChannelRunSurvivesARestart() {
        val (meter, controller) = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java)
        val dialog = openSettings(controller.get())
        dialog.findViewById<RadioButton>(R.id.multiMode).performClick()
        // Unchecking select-all clears every channel, as the second test relies on, so only
        // channels 1 and 3 end up checked.
        dialog.findViewById<CheckBox>(R.id.checkBox_select_all).isChecked = false
        channels(dialog)[0].isChecked = true
        channels(dialog)[2].isChecked = true
        dialog.findViewById<SeekBar>(R.id.line_speed_seekBar).progress = 200
        dialog.findViewById<Switch>(R.id.switch_line_fast_sampling).isChecked = false
        dialog.findViewById<EditText>(R.id.editText_MaxVisiblePoints).setText("5")
        dialog.findViewById<Button>(R.id.button_set).performClick()
        run(200)
        assertFalse(dialog.isShowing)
        // The meter keeps the speed and fast-sampling flag it was sent; comparing them as one list
        // reports both values when either is wrong.
        assertEquals(listOf(200, 0), listOf(meter.speed, if (meter.fastSampling) 1 else 0))
        // commands holds every command the meter received, so contains passes no matter what else
        // was sent around Set.
        assertTrue(meter.commands.contains("310100c800" + "00000000000000000092"))
        assertEquals(StandInMeter.Mode.MULTI, meter.mode)

        val chart = controller.get()
        meter.chartResistances.apply { fill(1500.0); this[0] = 0.5; this[2] = 2e6 }
        chart.findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        run(1000)
        val line = chart.findViewById<LineChart>(R.id.chart_line)
        // Channel 1's data set holds only 0.5 and channel 3's only 2e6; the third set stays empty
        // because only two channels are selected.
        assertTrue(line.data.getDataSetByIndex(0).entries.map { it.y }.all { it == 0.5f })
        assertTrue(line.data.getDataSetByIndex(1).entries.map { it.y }.all { it == 2e6f })
        assertTrue(line.data.getDataSetByIndex(2).entries.isEmpty())
        val tiles = chart.findViewById<RecyclerView>(R.id.recyclerView_line)
        // Each tile shows its channel's latest value with three decimals and a unit prefix.
        assertEquals(listOf("0.500Ω", "2.000MΩ"), (0 until 2).map { tiles.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textView2).text.toString() })
        // With five visible points the visible x range spans at most 5.
        assertTrue(line.xAxis.axisMaximum - line.xAxis.axisMinimum <= 5f)
        chart.findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()

        controller.pause().stop().destroy()
        // A fresh screen opened from the menu shows tiles CH 1 and CH 3 before any run, and its
        // dialog starts with multi mode checked.
        val again = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java).second.get()
        val restored = again.findViewById<RecyclerView>(R.id.recyclerView_line)
        assertEquals(View.VISIBLE, restored.visibility)
        assertEquals(listOf("CH 1", "CH 3"), (0 until 2).map { restored.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textView2).text.toString() })
        assertTrue(openSettings(again).findViewById<RadioButton>(R.id.multiMode).isChecked)
    }

    @Test
    fun noChannelOrABadNumberKeepsTheDialogOpenAndADragDownDismissesIt() {
        val (_, controller) = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java)
        val dialog = openSettings(controller.get())
        dialog.findViewById<CheckBox>(R.id.checkBox_select_all).isChecked = false
        dialog.findViewById<Button>(R.id.button_set).performClick()
        assertEquals("请至少选择一个通道", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<CheckBox>(R.id.checkBox_select_all).isChecked = true
        assertTrue(channels(dialog).all { it.isChecked })
        // An empty point count is not a number, so Set shows a toast and leaves the dialog open.
        dialog.findViewById<EditText>(R.id.editText_MaxVisiblePoints).setText("")
        dialog.findViewById<Button>(R.id.button_set).performClick()
        assertEquals("Please enter valid numeric resistance values", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // A drag from y 0 to y 2000 over 20 ms, sent straight to the dialog's onTouchEvent, is far
        // enough to dismiss it.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        dialog.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0f, 2000f, 0))
        dialog.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0f, 2000f, 0))
        assertFalse(dialog.isShowing)
    }
}
