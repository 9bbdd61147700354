/*
 * Covers how ResistanceChartActivity saves a run and handles data left in ResiTemp.csv. The first
 * test shows that Save is refused while a run is going. After Stop, the name popup writes run1.csv
 * and run1.jpg and leaves the temp file empty. The second test leaves data in the temp file and
 * answers the dialog that appears at launch and at Start. Save copies the file to a
 * RecoveryData_*.csv and Cancel empties it.
 */
package com.renvonia.mx8

import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.renvonia.mx8.activity.ResistanceChartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChartSavingTest {
    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "01R-MX8")
    private val temp get() = File(folder, "ResiTemp.csv")
    /**
     * listFiles gives null when the folder does not exist, so the !! turns that case into an
     * immediate failure.
     */
    private fun recovered() = folder.listFiles()!!.filter { it.name.startsWith("RecoveryData_") && it.name.endsWith(".csv") }

    @Test
    fun saveIsRefusedWhileRunningAndAfterStopWritesTheNamedCsvAndJpg() {
        val (meter, controller) = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java)
        val screen = controller.get()
        // Every channel reads 1500 Ω, so each saved row can be matched exactly.
        meter.chartResistances.fill(1500.0)
        val start = screen.findViewById<ImageButton>(R.id.imageButton_chart_start)
        start.performClick()
        run(500)
        // Pressing Save during a run only shows a toast; the run is stopped by pressing Start
        // again before saving.
        screen.findViewById<ImageButton>(R.id.imageButton_chart_save).performClick()
        assertEquals("Please pause and save", ShadowToast.getTextOfLatestToast())
        start.performClick()
        run(200)

        screen.findViewById<ImageButton>(R.id.imageButton_chart_save).performClick()
        val popup = shadowOf(screen.application).latestPopupWindow
        popup.contentView.findViewById<EditText>(R.id.line_data_edit_name).setText("run1")
        popup.contentView.findViewById<TextView>(R.id.line_data_btn_ok).performClick()
        val rows = File(folder, "run1.csv").readLines()
        assertEquals("Time (S),R (ohm)", rows[0])
        // Past the header lines, each row holds a time with three decimals and 1500.0; more than
        // ten rows shows the 500 ms run was sampled many times.
        assertTrue(rows.size > 10 && rows.drop(2).all { it.matches(Regex("\\d+\\.\\d{3},1500\\.0")) })
        assertTrue(File(folder, "run1.jpg").length() > 0)
        // After a named save the temp file holds no bytes.
        assertEquals(0L, temp.length())
    }

    @Test
    fun leftoverDataIsSavedOrDiscardedAtLaunchAndAtStart() {
        val (meter, first) = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java)
        // The leftover is written after this launch has done its check, so only the next launch
        // finds it.
        temp.writeText("Time (S),R (ohm)\n0.000,1.0\n")
        first.pause().stop().destroy()

        val relaunched = Robolectric.buildActivity(ResistanceChartActivity::class.java).setup()
        // The relaunch finds data in the temp file and asks what to do; Save copies it unchanged
        // into a single RecoveryData_ file.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_save).performClick()
        assertEquals("Time (S),R (ohm)\n0.000,1.0\n", recovered().single().readText())
        relaunched.pause().stop().destroy()

        temp.writeText("Time (S),R (ohm)\n0.000,2.0\n")
        val discarded = Robolectric.buildActivity(ResistanceChartActivity::class.java).setup()
        // Cancel at launch empties the temp file.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_cancel).performClick()
        assertEquals(0L, temp.length())

        temp.writeText("Time (S),R (ohm)\n0.000,3.0\n")
        discarded.get().findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        // The earlier recovery file is removed so that single() sees only the one this Start
        // makes.
        recovered().forEach { it.delete() }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_save).performClick()
        assertEquals("Time (S),R (ohm)\n0.000,3.0\n", recovered().single().readText())
        run(300)
        // Once the dialog is answered, the Start that raised it goes on and the meter runs.
        assertTrue(meter.running)

        // Discarding at Start: the next run's CSV begins with its header.
        val start = discarded.get().findViewById<ImageButton>(R.id.imageButton_chart_start)
        // Stop, then Start again: the last run's rows leave the temp file non-empty, so the dialog
        // is shown once more.
        start.performClick()
        run(100)
        start.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_cancel).performClick()
        run(300)
        assertTrue(temp.readText().startsWith("Time (S),R (ohm)\n"))
    }
}
