/*
 * Tests MatrixView directly, without the meter, on a surface drawn into a bitmap with limits 0 to
 * 6.4 MΩ. A frame is a full 8×8 sweep of setPixelValue. The first frame after setup or
 * setIsFirstFrames is dropped, and later ones are saved with grey levels scaled between the
 * limits. Rotations and mirrors move stored cells, limits and later readings together. A null
 * canvas does not stop drawing, and resetting clears readings while reset also puts the limits
 * back.
 */
package com.renvonia.mx8

import android.view.SurfaceHolder
import com.renvonia.mr256.view.MatrixView
import com.renvonia.mx8.activity.ResistanceArrayActivity
import com.renvonia.mx8.meter.meterInRange
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MatrixViewTest {
    private lateinit var matrix: MatrixView

    /**
     * Every test starts from a fresh matrix screen. With limits 0 and 6.4 MΩ, grey is value / 6
     * 400 000 × 255.
     */
    @Before
    fun screen() {
        meterInRange()
        matrix = Robolectric.buildActivity(ResistanceArrayActivity::class.java).setup().get().findViewById(R.id.matrixView)
        surfaceUp(matrix)
        matrix.setAllHighLimitValue(0f, 6_400_000f)
    }

    /**
     * Writes all 64 cells row by row and returns what the call for cell (7,7) returned. The tests
     * read that as whether the frame was kept.
     */
    private fun frame(value: (Int, Int) -> Float): Boolean {
        var committed = false
        for (r in 0 until 8) for (c in 0 until 8) committed = matrix.setPixelValue(r, c, value(r, c))
        return committed
    }

    private fun values() = Array(8) { r -> FloatArray(8) { c -> matrix.getPixelValueSave(r, c) } }
    /**
     * Rows are copied so the snapshot stays fixed whatever the view later does to its own array.
     */
    private fun greys() = Array(8) { r -> matrix.getPixelGrayScaleSave()[r].copyOf() }

    @Test
    fun theFirstFrameIsDroppedAndLaterOnesAreSavedWithTheirGreyLevels() {
        // The first frame is refused and an identical second one is kept. Cell (2,3) is index 19,
        // so it holds 1 900 000. Its grey is 1.9e6 / 6.4e6 × 255 = 75.7, truncated to 75.
        assertFalse(frame { r, c -> 100_000f * (r * 8 + c) })
        assertTrue(frame { r, c -> 100_000f * (r * 8 + c) })
        assertEquals(1_900_000f, matrix.getPixelValueSave(2, 3))
        assertEquals((1_900_000f / 6_400_000f * 255).toInt(), matrix.getPixelGrayScaleSave()[2][3])
        // setIsFirstFrames re-arms the drop, so the next frame is refused again.
        matrix.setIsFirstFrames()
        assertFalse(frame { _, _ -> 0f })
    }

    @Test
    fun rotationAndMirrorsMoveTheCellsAndLaterReadingsLandOnTheMovedCells() {
        frame { _, _ -> 0f }
        frame { r, c -> 100_000f * (r * 8 + c) }
        val before = values()
        val greysBefore = greys()
        // A rotation puts old cell (7 − j, i) at (i, j), so old (7,0) lands at (0,0). Values and
        // grey levels move together.
        matrix.layoutChange(matrix.LayoutChangeType_Rotate)
        for (i in 0 until 8) for (j in 0 until 8) {
            assertEquals(before[7 - j][i], matrix.getPixelValueSave(i, j))
            assertEquals(greysBefore[7 - j][i], matrix.getPixelGrayScaleSave()[i][j])
        }
        // Later readings follow the rotation: frame cell (1,2) lands at i = 2, j = 6, since 7 − 6
        // = 1. Limits set for (1,2) land there too.
        matrix.setPixelValue(1, 2, 42f)
        assertEquals(42f, matrix.getPixelValueSave(2, 6))
        matrix.setHighLimitValue(1, 2, 7f)
        matrix.setLowLimitValue(1, 2, 3f)
        assertEquals(listOf(7f, 3f), listOf(matrix.getHighLimitValue(2, 6), matrix.getLowLimitValue(2, 6)))

        // After the rotation, a horizontal mirror sends frame cell (1,2) to (2,1).
        matrix.layoutChange(matrix.LayoutChangeType_MirroringHorizontal)
        matrix.setPixelValue(1, 2, 43f)
        assertEquals(43f, matrix.getPixelValueSave(2, 1))
        val mirrored = values()
        // Two vertical mirrors in a row cancel, leaving the stored values as they were.
        matrix.layoutChange(matrix.LayoutChangeType_MirroringVertical)
        matrix.layoutChange(matrix.LayoutChangeType_MirroringVertical)
        assertArrayEquals(mirrored, values())

        // A rotation after a mirror: frame cell (1, 2), 43 above, moves to (1, 5), and its next reading follows it.
        matrix.layoutChange(matrix.LayoutChangeType_Rotate)
        assertEquals(43f, matrix.getPixelValueSave(1, 5))
        matrix.setPixelValue(1, 2, 44f)
        assertEquals(44f, matrix.getPixelValueSave(1, 5))
    }

    /**
     * Swaps in a holder that answers null to every call, lockCanvas included, and counts lock
     * attempts. At least two locks over two lightAll calls show that drawing still tries again
     * after a frame with no canvas.
     */
    @Test
    fun aFrameWithNoCanvasIsSkippedAndTheNextOneIsDrawn() {
        Thread.sleep(200)
        var locks = 0
        val noCanvas = Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "lockCanvas") locks++
            null
        }
        MatrixView::class.java.getDeclaredField("surfaceHolder").apply { isAccessible = true }.set(matrix, noCanvas)
        matrix.lightAll()
        Thread.sleep(200)
        matrix.lightAll()
        Thread.sleep(200)
        assertTrue(locks >= 2)
    }

    @Test
    fun resetClearsReadingsAndLimitsWhileResettingKeepsTheLimits() {
        frame { _, _ -> 0f }
        frame { _, _ -> 3_200_000f }
        // resetting() zeroes readings but keeps the 0 to 6.4 MΩ limits. reset() also puts the
        // limits back to 0 and 5 MΩ, and zeroes the grey level.
        matrix.resetting()
        assertEquals(listOf(0f, 0f, 6_400_000f), listOf(matrix.getPixelValueSave(5, 5), matrix.getLowLimitValue(5, 5), matrix.getHighLimitValue(5, 5)))
        frame { _, _ -> 3_200_000f }
        matrix.reset()
        assertEquals(listOf(0f, 0f, 5_000_000f), listOf(matrix.getPixelValueSave(5, 5), matrix.getLowLimitValue(5, 5), matrix.getHighLimitValue(5, 5)))
        assertEquals(0, matrix.getPixelGrayScaleSave()[5][5])

        // lightAll flips a private flag on each call: on after the first call, off after the
        // second.
        val lit = MatrixView::class.java.getDeclaredField("lightAll").apply { isAccessible = true }
        matrix.lightAll()
        assertTrue(lit.getBoolean(matrix))
        matrix.lightAll()
        assertFalse(lit.getBoolean(matrix))
    }
}
