package com.renvonia.mx8

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.renvonia.mx8.activity.ResistanceChartActivity
import com.renvonia.mx8.meter.idle
import com.renvonia.mx8.view.BatteryView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.ExecutorService
import kotlin.math.log10

@RunWith(RobolectricTestRunner::class)
class ResistanceChartActivityTest {
    private fun ys(chart: LineChart, set: Int = 0) = chart.data.getDataSetByIndex(set).entries.map { it.y.toDouble() }

    @Test
    fun aSingleChannelRunDrawsDecodedValuesOnTheThreeCharts() {
        val (meter, controller) = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java)
        val chart = controller.get()
        // Readings are 1500 Ω except 0.5 Ω for channel 0 and 2 MΩ for channel 2. Every chart point
        // must come from these three.
        meter.chartResistances.apply { fill(1500.0); this[0] = 0.5; this[2] = 2e6 }
        run(200)
        // One command with this prefix goes out shortly after opening, and one more after 300 000
        // ms of looper time.
        assertEquals(1, meter.commands.count { it.startsWith("31ff") })
        idle(300_000)
        assertEquals(2, meter.commands.count { it.startsWith("31ff") })
        assertEquals(80, BatteryView::class.java.getDeclaredField("power").apply { isAccessible = true }.get(chart.findViewById(R.id.horizontalBattery)))

        chart.findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        run(1000)
        assertTrue(meter.commands.contains("310201000000000000000000000092"))
        val line = ys(chart.findViewById(R.id.chart_line))
        assertEquals(0.5, line.first(), 1e-6)
        assertTrue(line.size > 10)
        assertTrue(line.toSet().containsAll(listOf(1500.0, 2e6)))
        assertTrue(line.all { it in listOf(0.5, 1500.0, 2e6) })
        val rate = ys(chart.findViewById(R.id.chart_r0))
        assertEquals(0.0, rate.first(), 1e-6)
        // The rate chart is percent change from the first reading, 0.5 Ω. For example, 1500 gives
        // 100 × 1499.5 / 0.5 = 299 900. Expected values pass through Float to match the chart's
        // precision.
        assertTrue(rate.drop(1).all { it in listOf(0.0, 100 * (1500 - 0.5) / 0.5, 100 * (2e6 - 0.5) / 0.5).map { v -> v.toFloat().toDouble() } })
        val log = ys(chart.findViewById(R.id.chart_log))
        // The log chart holds log10 of each reading: −0.301, 3.176 and 6.301.
        assertTrue(log.isNotEmpty() && log.all { it in listOf(log10(0.5), log10(1500.0), log10(2e6)).map { v -> v.toFloat().toDouble() } })
        assertTrue(chart.findViewById<TextView>(R.id.track_textview).text.toString() in listOf("0.5 Ω", "1.5 KΩ", "2.0 MΩ"))

        chart.findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        run(200)
        assertEquals("310200000000000000000000000092", meter.commands.last())

        // Each start puts in a new tile adapter; the one it replaces, and the last one when the screen goes, end their pools.
        val tiles = chart.findViewById<RecyclerView>(R.id.recyclerView_line)
        val pool = ChannelAdapter::class.java.getDeclaredField("executorService").apply { isAccessible = true }
        val firstRun = tiles.adapter
        chart.findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        // A restart brings up a dialog. Pressing its cancel button still lets the new adapter
        // replace the first, as the shutdown check shows.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_cancel).performClick()
        run(200)
        assertTrue((pool.get(firstRun) as ExecutorService).isShutdown)
        val secondRun = tiles.adapter
        controller.pause().stop().destroy()
        assertTrue((pool.get(secondRun) as ExecutorService).isShutdown)
    }
}
