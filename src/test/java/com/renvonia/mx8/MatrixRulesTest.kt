package com.renvonia.mx8

import android.widget.ImageButton
import android.widget.TextView
import com.renvonia.mx8.meter.StandInMeter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatrixRulesTest {
    @Test
    fun framesDecodeByScaleBadFlagsAreDroppedAndGreyLevelsClampToTheLimits() {
        val (meter, controller, matrix) = openMatrix()
        val screen = controller.get()
        meter.interval = 3_600_000
        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        run(200)
        tapCell(matrix, 0, 0)
        val readout = screen.findViewById<TextView>(R.id.textView)

        for ((ohms, shown) in listOf(0.5 to "0.500Ω", 1000.0 to "1.000kΩ", 2_500_000.0 to "2.500MΩ")) {
            // Each value is sent twice because MatrixView drops the first frame after a start, as
            // MatrixViewTest shows. This way at least one frame of the pair is saved, whichever
            // loop pass it is.
            repeat(2) { meter.send(StandInMeter.matrixFrame(DoubleArray(64) { ohms })) }
            assertEquals(ohms.toFloat(), matrix.getPixelValueSave(3, 3))
            assertEquals("Point : (1 , 1)   R : $shown", readout.text)
        }
        // With byte 1 set the frame is dropped, so cells keep 2.5 MΩ from the last pass rather
        // than 7 Ω.
        meter.send(StandInMeter.matrixFrame(DoubleArray(64) { 7.0 }).also { it[1] = 1 })
        assertEquals(2_500_000f, matrix.getPixelValueSave(3, 3))

        matrix.setAllHighLimitValue(1000f, 2000f)
        matrix.setHighLimitValue(7, 7, 1000f)
        // Cell (0,0) reads 500 Ω, under the 1000 Ω low limit, so it greys to 0. Cell (0,1) reads
        // 5000 Ω, over the 2000 Ω high limit, so it greys to 255. One frame is enough here because
        // the first-frame drop has already been used up.
        meter.send(StandInMeter.matrixFrame(DoubleArray(64) { if (it == 0) 500.0 else 5000.0 }))
        assertEquals(listOf(0, 255, 0), listOf(matrix.getPixelGrayScaleSave()[0][0], matrix.getPixelGrayScaleSave()[0][1], matrix.getPixelGrayScaleSave()[7][7]))
    }
}
