/*
 * Walks the matrix screen's selection mode and the detail chart it opens. The line button toggles
 * selection mode. Taps on cells toggle them in MatrixView.selectedPixels, which holds (row, col)
 * pairs. A second press with cells chosen sends their row-major indices to
 * ActivityDetailLineChart. That chart draws one data set per index, shows one tile per set that
 * hides or shows it, and names a tapped entry by channel and resistance. A quick double press
 * instead leaves selection mode with the selection cleared.
 */
package com.renvonia.mx8

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.renvonia.mr256.view.MatrixView
import com.renvonia.mx8.activity.ActivityDetailLineChart
import com.renvonia.mx8.activity.ResistanceArrayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MatrixSelectionTest {
    /**
     * Runs the whole path: enter selection mode, refuse an empty selection, toggle cells, open the
     * chart, then work its tiles and entries.
     */
    @Test
    fun selectedCellsOpenTheDetailChartThatDrawsThemOverTime() {
        val (meter, controller, matrix) = openMatrix()
        val screen = controller.get()
        val line = screen.findViewById<ImageButton>(R.id.imageButton_line)
        // Cell index i reads 1000·(i+1) Ω, so index 1 reads 2000, index 19 reads 20 000 and index
        // 63 reads 64 000. These are the flat lines checked on the chart.
        for (i in 0 until 64) meter.matrixResistances[i] = 1000.0 * (i + 1)

        line.performClick()
        run(600)
        assertEquals("选择位点", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.icon_fold_click, shadowOf(line.drawable).createdFromResId)
        // A second press with nothing selected only shows the warning toast, and no screen is
        // started.
        line.performClick()
        run(600)
        assertEquals("请选择至少一个点", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)

        // Nine taps in row 4 hit columns 0 to 7 and then 0 again. That ninth tap unselects (4,0),
        // leaving seven cells.
        for (cell in 0 until 9) tapCell(matrix, 4, cell % 8)
        assertEquals(7, matrix.selectedPixels.size)
        // The eight taps in row 5 leave exactly row 5 selected, with none of row 4.
        for (cell in 0 until 8) tapCell(matrix, 5, cell)
        assertEquals((0 until 8).map { 5 to it }, matrix.selectedPixels)
        // Tapping row 5 again unselects all eight, so the three taps below start from an empty
        // selection.
        for (cell in 0 until 8) tapCell(matrix, 5, cell)
        tapCell(matrix, 0, 1)
        tapCell(matrix, 2, 3)
        tapCell(matrix, 7, 7)
        // The pairs are written as (col, row) and swapped, giving (0,1), (2,3) and (7,7).
        // Row-major, these are indices 0·8+1 = 1, 2·8+3 = 19 and 7·8+7 = 63, the list sent in the
        // intent.
        assertEquals(listOf(1 to 0, 3 to 2, 7 to 7).map { (c, r) -> r to c }, matrix.selectedPixels)
        line.performClick()
        run(600)
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(arrayListOf(1, 19, 63), intent.getIntegerArrayListExtra("select_indices_key"))

        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        controller.pause().stop()
        val detail = Robolectric.buildActivity(ActivityDetailLineChart::class.java, intent).setup().get()
        run(800)
        val chart = detail.findViewById<LineChart>(R.id.chart_detail)
        // Each data set holds a single repeated value, the meter's reading for its index: 2000, 20
        // 000 and 64 000.
        assertEquals(listOf(2000f, 20000f, 64000f), (0..2).map { s -> chart.data.getDataSetByIndex(s).entries.map { it.y }.distinct().single() })
        assertTrue(chart.data.getDataSetByIndex(0).entries.size > 3)
        val tiles = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Tile 1 is index 19, which is row 2, column 3, and it is labelled 1-based as "(3, 4)".
        assertEquals("(3, 4)", tiles.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.textView2).text)
        // Clicking a tile toggles its data set's visibility; the second click shows it again.
        tiles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(!chart.data.getDataSetByIndex(1).isVisible)
        tiles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(chart.data.getDataSetByIndex(1).isVisible)
        val last = chart.data.getDataSetByIndex(2).entries.last()
        // The tapped entry is the third set's last point. The text gives its channel as set
        // position plus one and shows 64 000 Ω as 64.0 KΩ.
        tapEntry(chart, last.x, last.y)
        assertEquals("CH:3,  R:64.0 KΩ", detail.findViewById<TextView>(R.id.detil_select_textview).text)
    }

    /**
     * Two presses without a wait between them leave selection mode. The toast and icon return, the
     * chosen cells are cleared and nothing is started.
     */
    @Test
    fun aDoubleTapLeavesSelection() {
        val (_, controller, matrix) = openMatrix()
        val screen = controller.get()
        val line = screen.findViewById<ImageButton>(R.id.imageButton_line)
        line.performClick()
        run(600)
        tapCell(matrix, 1, 1)
        tapCell(matrix, 2, 2)
        line.performClick()
        line.performClick()
        run(600)
        assertEquals("退出选择", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.icon_fold, shadowOf(line.drawable).createdFromResId)
        assertTrue(matrix.selectedPixels.isEmpty())
        assertNull(shadowOf(screen).nextStartedActivity)
        // Outside selection mode a tap replaces the selection with the tapped cell, so (3,3) gives
        // way to (4,4) and the readout shows.
        tapCell(matrix, 3, 3)
        tapCell(matrix, 4, 4)
        assertEquals(listOf(4 to 4), matrix.selectedPixels)
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.textView).visibility)
    }
}
