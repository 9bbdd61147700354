/*
 * Exercises the view switches of ResistanceChartActivity in multi mode with channels 1 and 3. The
 * SegmentView picks between the R and ΔR/R0 charts, and the tab picks the log chart. A tile in the
 * channel list hides or shows that channel's data set on all three charts. Tapping a chart point
 * fills both the marker and the selection text.
 */
package com.renvonia.mx8

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.renvonia.mx8.activity.ResistanceChartActivity
import com.renvonia.mx8.view.SegmentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChartViewsTest {
    @Test
    fun segmentTabTilesAndATappedPointSwitchWhatIsShown() {
        // commit writes synchronously, so the activity reads multi mode, channels 1,3 and the
        // stored modeCMD string when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MX8Preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isMultiMode", true).putString("selectIndices", "1,3").putString("modeCMD", "310001000000000000000000000092").commit()
        val (meter, controller) = openFromMenu(R.id.item_resistance, ResistanceChartActivity::class.java)
        val screen = controller.get()
        val line = screen.findViewById<LineChart>(R.id.chart_line)
        val rate = screen.findViewById<LineChart>(R.id.chart_r0)
        val log = screen.findViewById<LineChart>(R.id.chart_log)
        val segments = screen.findViewById<SegmentView>(R.id.segmentV)

        segments.getChildAt(1).performClick()
        assertEquals("ΔR/R0 ", screen.findViewById<TextView>(R.id.textView_title).text)
        // Only one of the three charts is visible at a time; the list order is line, rate, log.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(line, rate, log).map { it.visibility })
        segments.getChildAt(0).performClick()
        assertEquals("R(Ω) ", screen.findViewById<TextView>(R.id.textView_title).text)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(line, rate, log).map { it.visibility })
        // Tab 1 shows the log chart over whichever segment was chosen; tab 0 is selected again
        // before the run.
        screen.findViewById<TabLayout>(R.id.tb_monetary).getTabAt(1)!!.select()
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(line, rate, log).map { it.visibility })
        screen.findViewById<TabLayout>(R.id.tb_monetary).getTabAt(0)!!.select()

        // Channel 1 reads 0.5 Ω, channel 3 reads 2,000,000 Ω and the rest 1500 Ω; only channels 1
        // and 3 are plotted.
        meter.chartResistances.apply { fill(1500.0); this[0] = 0.5; this[2] = 2e6 }
        screen.findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        run(600)
        val tile = screen.findViewById<RecyclerView>(R.id.recyclerView_line).findViewHolderForAdapterPosition(0)!!.itemView
        tile.performClick()
        // One tap on the first tile hides data set 0 on every chart, and a second tap shows it
        // again.
        assertTrue(listOf(line, rate, log).none { it.data.getDataSetByIndex(0).isVisible })
        tile.performClick()
        assertTrue(listOf(line, rate, log).all { it.data.getDataSetByIndex(0).isVisible })
        screen.findViewById<ImageButton>(R.id.imageButton_chart_start).performClick()
        run(200)

        // Data set 1 belongs to channel 3, the second selected channel.
        val second = line.data.getDataSetByIndex(1).entries[1]
        tapEntry(line, second.x, second.y)
        // 2e6 Ω shows as 2.0 MΩ in both the marker and the selection line, and the selection line
        // also names the channel.
        assertEquals("R: 2.0 MΩ", (line.marker as ViewGroup).findViewById<TextView>(R.id.tvContent).text)
        assertEquals("CH:3,  R:2.0 MΩ", screen.findViewById<TextView>(R.id.select_textview).text)
    }
}
