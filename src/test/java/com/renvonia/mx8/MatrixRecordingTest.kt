/*
 * Covers recording on ResistanceArrayActivity and its MatrixView. record uses the save button's
 * dialog to choose video, data or both, and the run button starts and stops the meter. saveAs then
 * names the files in the popup the save button shows after a recording. Data goes to a CSV written
 * in nine-line blocks, one block per frame. Video goes through MediaCodec and a muxer into
 * temp.mp4, which the name popup renames. The video tests register an AVC encoder with
 * ShadowMediaCodec and use HostEncoder so the encoder can hand out an input surface.
 */
package com.renvonia.mx8

import android.app.Dialog
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.os.Environment
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.view.View.MeasureSpec
import com.renvonia.mr256.view.MatrixView
import com.renvonia.mx8.activity.ResistanceArrayActivity
import com.renvonia.mx8.view.SelectedPixelInter
import com.renvonia.mx8.utils.SaveDataFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MatrixRecordingTest {
    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "01R-MX8")

    /**
     * The same save button opens this record dialog before a recording and the name popup after
     * one, which saveAs relies on.
     */
    private fun record(screen: ResistanceArrayActivity, video: Boolean, data: Boolean) {
        screen.findViewById<ImageButton>(R.id.imageButton_save).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.checkbox_video).isChecked = video
        dialog.findViewById<CheckBox>(R.id.checkbox_data).isChecked = data
        dialog.findViewById<ImageView>(R.id.btn_recordConfirm).performClick()
    }

    private fun saveAs(screen: ResistanceArrayActivity, name: String) {
        screen.findViewById<ImageButton>(R.id.imageButton_save).performClick()
        val popup = shadowOf(screen.application).latestPopupWindow
        popup.contentView.findViewById<EditText>(R.id.edit_name).setText(name)
        popup.contentView.findViewById<TextView>(R.id.btn_ok).performClick()
    }

    @Test
    fun dataRecordingWritesAnEightByEightBlockPerFrameAndSavesItUnderItsName() {
        val (meter, controller) = openMatrix()
        val screen = controller.get()
        // Cell i reads 1000 × (i + 1) Ω, so cell (r, c) reads 1000 × (r·8 + c + 1); for example
        // cell (1, 2) reads 11,000.
        for (i in 0 until 64) meter.matrixResistances[i] = 1000.0 * (i + 1)
        record(screen, video = false, data = true)
        // While a recording is armed the save icon is icon_save_click; after saving it is
        // icon_save again.
        assertEquals(R.drawable.icon_save_click, shadowOf(screen.findViewById<ImageButton>(R.id.imageButton_save).drawable).createdFromResId)
        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        run(600)
        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        saveAs(screen, "m1")

        val lines = File(folder, "m1.csv").readLines()
        // Every frame takes nine lines, a timestamp and then eight rows, and at least two blocks
        // must be present.
        assertTrue(lines.size >= 18 && lines.size % 9 == 0)
        // Each expected row starts with a comma and prints every value as a Float followed by a
        // comma: row 0 is ,1000.0,2000.0, and so on up to 8000.0,
        val rows = (0 until 8).map { r -> "," + (0 until 8).joinToString("") { c -> "${1000f * (r * 8 + c + 1)}," } }
        // The first block is skipped; only later blocks are held to the exact values.
        for (block in lines.chunked(9).drop(1)) {
            // Timestamps end with milliseconds after a third colon.
            assertTrue(block[0].matches(Regex("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}:\\d{3}")))
            assertEquals(rows, block.drop(1))
        }
        assertEquals(R.drawable.icon_save, shadowOf(screen.findViewById<ImageButton>(R.id.imageButton_save).drawable).createdFromResId)
    }

    @Test
    @Config(shadows = [HostEncoder::class])
    fun videoRecordingRunsTheEncoderAndMuxerAndTheNamePopupRenamesBothFiles() {
        // Registers an AVC encoder of up to 1024×1024 that copies input to output, so the
        // recording has an encoder to create.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
        val (_, controller) = openMatrix()
        val screen = controller.get()
        // A stale temp.mp4 holding text shows that a new recording replaces the file.
        val video = File(folder, "temp.mp4").apply { writeText("last recording") }
        record(screen, video = true, data = true)
        // The muxer made a new temp.mp4 in place of the last one; the host's encoder takes no frames
        // from its input surface, so no track is added and the file stays empty.
        assertTrue(video.exists() && video.length() == 0L)
        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        run(600)
        screen.findViewById<ImageButton>(R.id.imageButton).performClick()
        saveAs(screen, "v1")
        // Saving as v1 moves temp.mp4 to v1.mp4 and also writes v1.csv, because data was recorded
        // too.
        assertFalse(video.exists())
        assertTrue(File(folder, "v1.mp4").exists())
        assertTrue(File(folder, "v1.csv").readLines().size >= 9)
    }

    @Test
    @Config(shadows = [HostEncoder::class])
    fun aGridOfAnotherSideIsRecordedAndKeepsBeingDrawn() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
        val screen = openMatrix().second.get()
        // A 4×4 grid built from an attribute set, a size other than the screen's 8×8.
        val grid = MatrixView(screen, Robolectric.buildAttributeSet().addAttribute(R.attr.number, "4").build())
        grid.selectedPixelInter = object : SelectedPixelInter {
            override fun selectedPixel(selectedPixelList: List<Pair<Int, Int>>) {}
            override fun unSelectedPixel(unSelectedPixelList: List<Pair<Int, Int>>) {}
        }
        // Measured and laid out at 402×402 pixels so the view has a size before its surface is
        // brought up and recording starts.
        grid.measure(MeasureSpec.makeMeasureSpec(402, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(402, MeasureSpec.EXACTLY))
        grid.layout(0, 0, 402, 402)
        surfaceUp(grid)
        grid.startRecordVideo()
        grid.setAllHighLimitValue(0f, 1f)
        // Two full passes over all 16 cells, with limits of 0 to 1 set just before.
        repeat(2) { for (r in 0 until 4) for (c in 0 until 4) grid.setPixelValue(r, c, 0f) }
        Thread.sleep(300)
        // matrixThread is private, so it is read by reflection; after 300 ms of real time the
        // thread must still be alive while the 4×4 grid records.
        assertTrue((MatrixView::class.java.getDeclaredField("matrixThread").apply { isAccessible = true }.get(grid) as Thread).isAlive)
        grid.stopRecordVideo()
    }

    @Test
    fun videoBytesWrittenAfterTheTempVideoFileIsMadeLandInTempMp4() {
        // createTempVideoFile must run first; writeVideoData then writes the first 3 of the 4
        // bytes, so after saveVideoFile the file holds 1, 2, 3.
        SaveDataFile.createTempVideoFile()
        SaveDataFile.writeVideoData(byteArrayOf(1, 2, 3, 4), 3)
        SaveDataFile.saveVideoFile()
        assertArrayEquals(byteArrayOf(1, 2, 3), File(folder, "temp.mp4").readBytes())
    }
}

/**
 * The host's encoder hands out an input surface, as a device's encoder does, and EGL14 gets the
 * EGL_NO_* handles that its native class init makes on a device (Robolectric leaves them null).
 */
@Implements(MediaCodec::class)
class HostEncoder : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface {
        // Each of the three EGL14 handle fields gets a new object of its type, built through that
        // type's non-public long constructor with 0; set(null, …) writes the static field.
        for ((field, type) in listOf("EGL_NO_DISPLAY" to EGLDisplay::class.java, "EGL_NO_CONTEXT" to EGLContext::class.java, "EGL_NO_SURFACE" to EGLSurface::class.java)) {
            EGL14::class.java.getField(field).set(null, type.getDeclaredConstructor(Long::class.java).apply { isAccessible = true }.newInstance(0L))
        }
        // A Surface over a SurfaceTexture on texture name 0 gives the encoder an input surface
        // object.
        return Surface(SurfaceTexture(0))
    }
}
