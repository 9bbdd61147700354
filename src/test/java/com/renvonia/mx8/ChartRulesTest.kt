/*
 * Checks how ResistanceChartActivity turns meter notifications into the live readout, the charts
 * and the ResiTemp.csv temp file. quietRun opens the chart screen from the main menu, gives the
 * meter an hour-long interval and presses Start. Each test then feeds hand-built frames through
 * meter.send and reads the results back. Tests that switch the default locale to Germany depend on
 * restoreLocale to put the host's locale back after each test.
 */
package com.renvonia.mx8

import android.content.Context
import android.os.Environment
import android.widget.ImageButton
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.renvonia.mx8.activity.ResistanceChartActivity
import com.renvonia.mx8.meter.StandInMeter
import com.renvonia.mx8.view.BatteryView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChartRulesTest {
    private val hostLocale = Locale.getDefault()
    /**
     * A getter, so the path is built afresh each time it is read rather than once when the test
     * class is made.
     */
    private val temp get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "01R-MX8/ResiTemp.csv")

    /** A started run whose meter sends only what the test gives it. */
    private fun quietRun(multi: Boolean): Pair<StandInMeter, ResistanceChartActivity> {
        // Multi mode and channels 1 and 3 go into the preferences before the activity opens, so it
        // starts in that mode; commit writes synchronously, so the values are there when
        // openFromMenu runs.
        if (multi) RuntimeEnvironment.getApplication().getSharedPreferences("MX8Preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isMultiMode", true).putString("selectIndices", "1,3").commit()
        val (meter, controller) = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java)
        // An interval of 3,600,000 ms is one hour, far longer than any test.
        meter.interval = 3_600_000
        controller.get().findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        run(200)
        return meter to controller.get()
    }

    @After
    fun restoreLocale() = Locale.setDefault(hostLocale)

    /**
     * Fills all eight values by cycling the given ohms by index modulo their count: frame(1000.0,
     * 50.0, 2000.0) gives 1000, 50, 2000, 1000, 50, 2000, 1000, 50.
     */
    private fun frame(vararg ohms: Double) = StandInMeter.chartFrame(2, DoubleArray(8) { ohms[it % ohms.size] })

    @Test
    fun aNotificationSplitsIntoWholeFramesAndOnlyValidOnesCount() {
        // A decimal comma in the device's locale must not split the CSV's time column.
        Locale.setDefault(Locale.GERMANY)
        val (meter, screen) = quietRun(multi = false)
        // Replacing the first byte with 0x30 makes this frame one that must not count.
        val bad = frame(5.0).also { it[0] = 0x30 }
        // One notification carrying two good frames, the spoiled one, a battery frame at 55 and a
        // trailing five-byte piece.
        meter.send(frame(1000.0) + bad + StandInMeter.batteryFrame(55) + frame(2000.0) + byteArrayOf(0x31, 1, 2, 3, 4))
        run(200)
        val rows = temp.readLines().drop(2)
        // Only the two good frames become rows, eight each, and every value keeps a dot for its
        // decimal even under Locale.GERMANY.
        assertEquals(List(8) { "1000.0" } + List(8) { "2000.0" }, rows.map { it.substringAfter(',') })
        // BatteryView has no getter for power, so the 55 from the battery frame is read from its
        // private field.
        assertEquals(55, BatteryView::class.java.getDeclaredField("power").apply { isAccessible = true }.get(screen.findViewById(R.id.horizontalBattery)))
    }

    @Test
    fun valuesDecodeByTheirScaleAndTheReadoutPicksItsUnit() {
        val (meter, screen) = quietRun(multi = false)
        val readout = screen.findViewById<TextView>(R.id.track_textview)
        // Each pair sits at a unit boundary: under 1000 shows Ω, from 1000 KΩ, from 1,000,000 MΩ;
        // for example 999,999 shows as 999.999 KΩ and 1,000,000 rolls over to 1.0 MΩ.
        for ((ohms, shown) in listOf(0.25 to "0.25 Ω", 999.0 to "999.0 Ω", 1000.0 to "1.0 KΩ", 999_999.0 to "999.999 KΩ", 1_000_000.0 to "1.0 MΩ", 750_000_000.0 to "750.0 MΩ")) {
            meter.send(frame(ohms))
            run(100)
            assertEquals(shown, readout.text)
        }
    }

    @Test
    fun multiChannelDeltaRIsAgainstEachChannelsFirstValueAndTheCsvHasAColumnEach() {
        Locale.setDefault(Locale.GERMANY)
        val (meter, screen) = quietRun(multi = true)
        meter.send(frame(1000.0, 50.0, 2000.0))
        run(100)
        meter.send(frame(1100.0, 50.0, 1500.0))
        run(100)
        val rate = screen.findViewById<LineChart>(R.id.chart_r0)
        // Channel 1 goes from 1000 to 1100, a ΔR/R0 of (1100 − 1000) / 1000 = 10 %; channel 3 goes
        // from 2000 to 1500, −25 %. Each channel is measured against its own first value.
        assertEquals(listOf(0f, 10f), rate.data.getDataSetByIndex(0).entries.map { it.y })
        assertEquals(listOf(0f, -25f), rate.data.getDataSetByIndex(1).entries.map { it.y })
        val lines = temp.readLines()
        // The first line is a timestamp followed by one label per selected channel, ending in a
        // comma.
        assertTrue(lines[0].matches(Regex("\\d{4}/\\d{2}/\\d{2} [\\d:]+,Ch 1,Ch 3,")))
        assertEquals("Time (S),R (ohm),R (ohm),", lines[1])
        // Only channels 1 and 3 are written per row; the 50 Ω of channel 2 never appears.
        assertEquals(listOf("1000.0,2000.0", "1100.0,1500.0"), lines.drop(2).map { it.substringAfter(',') })
    }
}
