/*
 * Shows a square grid of grayscale cells, with the side count read from a layout attribute, and
 * can record that grid to an MP4 file. Callers pass raw readings one cell at a time through
 * setPixelValue, which maps each reading between that cell's low and high limits to a gray level;
 * reaching the last cell ends a frame and raises isPixelUpdate. A background thread polls that
 * flag every 18 ms, draws the grid and the selection overlays into a bitmap, and posts it to the
 * surface. Rotation and mirroring reorder the stored arrays and record the transform, so later
 * incoming coordinates are remapped through layoutChangeCoordinate. While recording, each redraw
 * also clears GL scissor rectangles onto an encoder input surface, and the codec callback passes
 * the encoded samples to a MediaMuxer.
 */
package com.renvonia.mr256.view

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.renvonia.mx8.R
import com.renvonia.mx8.utils.SaveDataFile
import com.renvonia.mx8.view.SelectedPixelInter
import java.io.IOException
import java.nio.Buffer

/**
 * The view is its own surface callback and its own Runnable, so the draw loop in run() and the
 * lifecycle callbacks share every field below.
 */
class MatrixView(context: Context?, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback, Runnable {
    /**
     * Used only to read the starting value of isColorReverse.
     */
    private val sharedPreferences: SharedPreferences? = context?.getSharedPreferences("MX8Preferences", Context.MODE_PRIVATE)
    private val TAG = "BQMatrix"

    /**
     * Grid side count. It starts at 1, so the arrays declared below begin as 1x1; init replaces it
     * from the layout attribute, and initData reallocates every array at that size.
     */
    private var number = 1
    /**
     * Cell pitch in view pixels, set in initData as (edgeLength - boundary) / number; a 1000 px
     * view with 8 cells gives (1000 - 2) / 8 = 124.75.
     */
    private var pixelEdgeLength = 0F
    /**
     * Gap in pixels, both before the first cell and between neighbouring cells.
     */
    private var boundary = 2F
    private var edgeLength = 1
    private var surfaceHolder: SurfaceHolder = holder
    private var matrixThread: Thread? = null

    /**
     * True only until the first surfaceCreated, so the data is allocated and cleared once; later
     * surface recreations keep the current values.
     */
    private var isSurfaceCreated = true
    /**
     * Keeps the draw loop in run() alive; surfaceDestroyed clears it so the thread ends after its
     * current sleep.
     */
    private var isDraw = true
    /**
     * Redraw request. Many methods set it, and run() clears it just before pixelUpdate starts.
     */
    private var isPixelUpdate = false
    private var isReduceHighLimit = false

    // 定义一个二维数组来存储像素点的颜色值
    private var highLimitValue = Array(number) { FloatArray(number) }
    private var lowLimitValue = Array(number) { FloatArray(number) }
    /**
     * Raw readings, stored in the current displayed orientation.
     */
    private var pixelValue = Array(number) { FloatArray(number) }
    /**
     * After saveDataUpdate this field points at the same array object as pixelValue, not at a
     * copy.
     */
    private var pixelValueSave = Array(number) { FloatArray(number) }
    private var pixelColors = Array(number) { IntArray(number) }
    private var pixelGrayScale = Array(number) { IntArray(number) }
    private var pixelGrayScaleSave = Array(number) { IntArray(number) }
    /**
     * Cell brightness as a 0..1 fraction, read only by the GL recording path.
     */
    private var pixelScale = Array(number) { FloatArray(number) }
    // 默认像素值
    private var defaultVal = 0F

    //focus Pixel
    private var selectedRow = -1
    /**
     * Both are -1 when no single cell is focused; matrixClear resets them.
     */
    private var selectedCol = -1

    //For Other Activity
    var selectedPixelInter: SelectedPixelInter? = null

    //Bitmap for Select
    private var highlightedImageSelect: Bitmap? = null
    //Bitmap for Light BackGround
    private var highlightedImageDark: Bitmap? = null
    //Bitmap for Dark BackGround
    private var highlightedImageLight: Bitmap? = null

    /**
     * Requires a non-null context. It reads the first attribute of the MatrixView styleable as the
     * grid side and falls back to 1.
     */
    init {
        val typedArray = context!!.obtainStyledAttributes(attrs, R.styleable.MatrixView)
        number = typedArray.getInt(R.styleable.MatrixView_number, 1)
        typedArray.recycle()

        // Decoded once here, so pixelUpdate reuses the same scaled bitmaps on every frame.
        initializeHighlightedImages(context)
        holder.addCallback(this)
    }

    //Screenshot
    private var bitmapScreenshot: Bitmap? = null

    //Video
    private var isRecordVideo = false
    /**
     * Encoder frame size, computed in onMeasure from the view width.
     */
    private var recordEdgeLength: Int = 0
    private var recordPixelEdgeLength: Int = 0
    private var mediaCodec: MediaCodec? = null
    private var mediaFormat: MediaFormat? = null
    private var surface: Surface? = null
    private var mediaMuxer: MediaMuxer? = null
    private var trackIndex: Int = 0
    private var muxerStarted: Boolean = false
    /**
     * EGL wrapper around the encoder input surface; it exists only between startRecordVideo and
     * stopRecordVideo.
     */
    private var codecInputSurface: CodecInputSurface? = null
    /**
     * A value of -1 means no frame has been timestamped yet, so the next frame becomes time zero.
     */
    private var codecStartNanoTime: Long = 0

    /**
     * Order matters here: the encoder is configured, its input surface is wrapped in EGL, the
     * encoder is started, and only then is the muxer created. The muxer receives its track later,
     * in onOutputFormatChanged. Only IOException is caught, so an EGL RuntimeException from
     * CodecInputSurface propagates to the caller.
     */
    fun startRecordVideo() {
        SaveDataFile.createTempVideoFile()
        try {
            mediaFormat =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, recordEdgeLength, recordEdgeLength).apply {
                    // Bit rate is 7.5 bits per frame pixel; a 1074 px edge gives 1074 * 1074 * 7.5
                    // = 8,651,070.
                    setInteger(MediaFormat.KEY_BIT_RATE, (recordEdgeLength * 7.5 * recordEdgeLength).toInt())
                    setInteger(MediaFormat.KEY_FRAME_RATE, 5)
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
                }

            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                setCallback(EncoderCallback())
                surface = createInputSurface()
                codecInputSurface = CodecInputSurface(surface!!)
                start()
            }
            // Cleared here so pixelUpdate treats the first recorded frame as time zero.
            codecStartNanoTime = -1 // Reset start time

            isRecordVideo = true

            // Android R and later write into a subfolder of the public Documents directory, and
            // older versions into a subfolder of external storage. In both cases the file name is
            // always temp.mp4, so each recording replaces the previous one.
            val outputFilePath: String = if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.R) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path+"/01R-MX8/"
            }else{
                Environment.getExternalStorageDirectory().path+"/RenvoNia/01R-MX8/"
            } + "temp.mp4"
            mediaMuxer = MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // trackIndex stays -1 until the encoder reports its output format.
            trackIndex = -1
            muxerStarted = false
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Binds a GLES 2 context to the encoder's input Surface through an EGL window surface, so that
     * GL clears followed by swapBuffers become encoder frames.
     */
    private class CodecInputSurface(surface: Surface) {
        private var mEGLDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private var mEGLContext: EGLContext = EGL14.EGL_NO_CONTEXT
        private var mEGLSurface: EGLSurface = EGL14.EGL_NO_SURFACE
        private var mSurface: Surface? = surface
        init {
            eglSetup()
        }
        private fun eglSetup() {
            // Any failure during setup throws a RuntimeException out of the constructor, and
            // therefore out of startRecordVideo.
            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw RuntimeException("unable to get EGL14 display")
            }

            val version = IntArray(2)
            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
                throw RuntimeException("unable to initialize EGL14")
            }

            // Attribute pairs end with EGL_NONE. They ask for 8-bit RGBA, ES 2 rendering, and the
            // recordable flag named by the constant in the companion object.
            val attribList = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 0x1,
                EGL14.EGL_NONE
            )
            // Only one matching config is requested; configs[0] is then used for both the context
            // and the window surface.
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            EGL14.eglChooseConfig(
                mEGLDisplay, attribList, 0,
                configs, 0, configs.size,
                numConfigs, 0
            )
            checkEglError("eglCreateContext RGB888+recordable ES2")

            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            // No shared context is passed, so GL objects created here belong only to this context.
            mEGLContext = EGL14.eglCreateContext(
                mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0
            )
            checkEglError("eglCreateContext")
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_NONE
            )
            mEGLSurface = EGL14.eglCreateWindowSurface(
                mEGLDisplay, configs[0], mSurface,
                surfaceAttribs, 0
            )
            checkEglError("eglCreateWindowSurface")
        }

        /**
         * Unbinds the context before destroying the surface and context, then terminates the
         * display. The wrapped Surface is released last, and all handles return to their empty
         * values.
         */
        fun release() {
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(
                    mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
                )
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface)
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext)
                EGL14.eglReleaseThread()
                EGL14.eglTerminate(mEGLDisplay)
            }

            mSurface!!.release()

            mEGLDisplay = EGL14.EGL_NO_DISPLAY
            mEGLContext = EGL14.EGL_NO_CONTEXT
            mEGLSurface = EGL14.EGL_NO_SURFACE

            mSurface = null
        }

        /**
         * Binds the context to the calling thread; pixelUpdate calls this on the draw thread.
         */
        fun makeCurrent() {
            EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)
            checkEglError("eglMakeCurrent")
        }

        /**
         * Submits the current GL frame to the encoder, using the timestamp set just before.
         */
        fun swapBuffers(): Boolean {
            val result = EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface)
            checkEglError("eglSwapBuffers")
            return result
        }

        /**
         * Timestamp in nanoseconds, attached to the frame submitted by the next swapBuffers.
         */
        fun setPresentationTime(nsecs: Long) {
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs)
            checkEglError("eglPresentationTimeANDROID")
        }

        /**
         * Reads, and thereby clears, the last EGL error, then throws with its code in hex if the
         * call failed.
         */
        private fun checkEglError(msg: String) {
            val error = EGL14.eglGetError()
            if (error != EGL14.EGL_SUCCESS) {
                throw RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error))
            }
        }

        companion object {
            private const val EGL_RECORDABLE_ANDROID = 0x3142
        }
    }
    //OpenGL Frame
    private fun generateSurfaceFrame() {
        // Clears the whole frame, then clears each cell's scissor rectangle to that cell's gray.
        // GL's origin is bottom-left, so the grid row drawn at height i reads
        // pixelScale[number - 1 - i].
        // With a 133 px cell, column 2 starts at x = 1 + 2 * 134 = 269, which leaves a 1 px line
        // between cells.
        GLES20.glClearColor(244F / 255, 244F / 255, 244F / 255, 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        for (i in 0..<number) {
            for (j in 0..<number) {
                val scissorX = (1 + j * (recordPixelEdgeLength + 1))
                val scissorY = (1 + i * (recordPixelEdgeLength + 1))
                var scissorWidth = recordPixelEdgeLength
                // The last row and the last column are one pixel larger. With a 133 px cell,
                // column 7 covers 939..1073, leaving 1 px of background inside a 1074 px frame.
                if (j == number - 1) scissorWidth += 1
                var scissorHeight = recordPixelEdgeLength
                if (i == number - 1) scissorHeight += 1
                GLES20.glScissor(scissorX, scissorY, scissorWidth, scissorHeight)
                val scale = pixelScale[number - 1 - i][j]
                GLES20.glClearColor(scale, scale, scale, 1.0f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            }
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    /**
     * The flag is cleared first, so later redraws stop rendering into the surface that is about to
     * be released. Any exception also drops the codec reference.
     */
    fun stopRecordVideo() {
        isRecordVideo = false
        try {
            mediaCodec!!.stop()
            mediaCodec!!.release()
            mediaCodec = null
            codecInputSurface!!.release()
            // A muxer that never got its track was never started, and stop would throw.
            if (muxerStarted) mediaMuxer!!.stop()
            mediaMuxer!!.release()
            mediaMuxer = null
        } catch (e: Exception) {
            e.printStackTrace()
            mediaCodec = null
        }
    }

    /**
     * Runs on the codec's callback thread. It writes into the muxer that startRecordVideo created
     * and updates trackIndex.
     */
    inner class EncoderCallback : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {

        }

        /**
         * Limits the buffer to the sample's bytes, offset to offset + size, before passing it to
         * the muxer along with info's timestamp and flags.
         */
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                val outputBuffer = codec.getOutputBuffer(index)
                if (outputBuffer != null && info.size > 0) {
                    (outputBuffer as Buffer).position(info.offset)
                    (outputBuffer as Buffer).limit(info.offset + info.size)
                    mediaMuxer?.writeSampleData(trackIndex, outputBuffer, info)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Every buffer goes back to the encoder, also an empty one or one that failed.
                codec.releaseOutputBuffer(index, false)
            }
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {}

        /**
         * The track is added from the encoder's actual output format. The muxer is started once,
         * and writeSampleData can use trackIndex only after this.
         */
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            mediaMuxer?.let { muxer ->
                trackIndex = muxer.addTrack(format)
                if (!muxerStarted) {
                    muxer.start()
                    muxerStarted = true
                }
            } ?: Log.e("MatrixView", "MediaMuxer is null")
        }
    }

    /**
     * Forces the height to equal the width, then derives the encoder frame. With 8 cells, a 1080
     * px width gives a cell of (1080 - 9) / 8 = 133 px (integer division) and an edge of
     * 133 * 8 + 10 = 1074 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        edgeLength = MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(edgeLength, MeasureSpec.EXACTLY))
        recordPixelEdgeLength = (edgeLength - (number + 1)) / number
        recordEdgeLength = (recordPixelEdgeLength * number) + (number + 2)
    }

    /**
     * Data is built and cleared only on the first creation. Each creation starts a new draw
     * thread, because surfaceDestroyed ended the previous one.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.d(TAG, "surfaceCreated: ")
        if (isSurfaceCreated) {
            isSurfaceCreated = false
            initData()
            matrixClear()
        }
        isDraw = true
        initThread()
    }

    /**
     * Asks the loop to repaint onto the resized or recreated surface.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        this.isDraw = true
        isPixelUpdate = true
    }

    /**
     * Ends the loop; the thread finishes on its own after its current sleep.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        this.isDraw = false
        matrixThread = null
    }

    companion object {
        /**
         * Lives in the companion object, so every MatrixView instance shares it.
         */
        var MAX_SELECTION = 1
    }

    /**
     * Polls the redraw flag about every 18 ms. Each redraw, and each recorded video frame, happens
     * here on the draw thread.
     */
    override fun run() {
        // A thread that surfaceDestroyed let go ends even if a new surface sets isDraw again.
        while (isDraw && matrixThread == Thread.currentThread()) {
            if (isPixelUpdate) {
                isPixelUpdate = false
                pixelUpdate()
            }
            try {
                Thread.sleep(18)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Depends on edgeLength from onMeasure, so it runs from surfaceCreated, after layout. Every
     * array is rebuilt at the current number.
     */
    private fun initData() {
        highLimitValue = Array(number) { FloatArray(number) }
        lowLimitValue = Array(number) { FloatArray(number) }
        pixelValue = Array(number) { FloatArray(number) }
        pixelValueSave = Array(number) { FloatArray(number) }
        pixelColors = Array(number) { IntArray(number) }
        pixelGrayScale = Array(number) { IntArray(number) }
        pixelGrayScaleSave = Array(number) { IntArray(number) }
        pixelScale = Array(number) { FloatArray(number) }

        // 初始化二维数组的值
        pixelEdgeLength = (edgeLength - boundary) / number
        for (i in 0..<number) {
            for (j in 0..<number) {
                // Default limits: readings at or below 100000 map to black, and readings at or
                // above 5000000 map to white.
                highLimitValue[i][j] = 5000000F
                lowLimitValue[i][j] = 100000F
                pixelValue[i][j] = defaultVal
                pixelValueSave[i][j] = defaultVal
            }
        }
    }

    /**
     * A fresh thread is created each time, because a Thread cannot be restarted.
     */
    private fun initThread() {
        matrixThread = Thread(this)
        matrixThread!!.name = "matrixThread"
        matrixThread!!.start()
    }

    // 初始化 highlightedImage
    private fun initializeHighlightedImages(context: Context) {
        // The three drawables are decoded, scaled to half their size, and the full-size originals
        // are recycled right away to free their memory.
        val highLightDark = BitmapFactory.decodeResource(context.resources, R.drawable.highlight_dark)
        val highLightLight = BitmapFactory.decodeResource(context.resources, R.drawable.highlight_light)
        val highLightSelect = BitmapFactory.decodeResource(context.resources, R.drawable.highlight_select)

        // 均缩小50%
        highlightedImageSelect =
            Bitmap.createScaledBitmap(highLightSelect, (highLightSelect.width * 0.5).toInt(), (highLightSelect.height * 0.5).toInt(), true)
        highlightedImageDark =
            Bitmap.createScaledBitmap(highLightDark, (highLightDark.width * 0.5).toInt(), (highLightDark.height * 0.5).toInt(), true)
        highlightedImageLight =
            Bitmap.createScaledBitmap(highLightLight, (highLightLight.width * 0.5).toInt(), (highLightLight.height * 0.5).toInt(), true)
        highLightDark.recycle()
        highLightLight.recycle()
        highLightSelect.recycle()
    }

    /**
     * The weights sum to 1, so white gives 255. For example, rgb(200, 100, 50) gives 60 + 59 + 5.5
     * = 124.5, truncated to 124.
     */
    private fun getGrayscaleValue(color: Int): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return ((0.3 * red) + (0.59 * green) + (0.11 * blue)).toInt()
    }

    /**
     * Out-of-range points return 0, which getGrayscaleValue turns into 0 and so selects the light
     * overlay.
     */
    private fun getPixelColorAt(bitmap: Bitmap, x: Int, y: Int): Int {
        if (x < 0 || x >= bitmap.width || y < 0 || y >= bitmap.height) {
            // 越界返回错误值
            return 0
        }
        // 获取指定位置的像素值
        return bitmap.getPixel(x, y)
    }

    /**
     * Draws the whole grid into a fresh ARGB bitmap of edgeLength square on each call, overlays
     * the selections, optionally feeds the encoder, then copies the bitmap to the surface.
     */
    private fun pixelUpdate() {
        val paint = Paint()
        paint.style = Paint.Style.FILL
        // 创建一个位图对象来保存矩阵的截图
        val bitmap = Bitmap.createBitmap(edgeLength, edgeLength, Bitmap.Config.ARGB_8888)
        // 创建 Canvas 对象并将其绑定到位图对象
        val canvas = Canvas(bitmap)
        // Each cell is the pitch minus the gap; a 124.75 px pitch gives a 122.75 px square.
        val rectWidth = pixelEdgeLength-boundary
        val rectHeight = pixelEdgeLength-boundary
        for (i in 0..<number) {
            for (j in 0..<number) {
                // Cell origin; with a 124.75 px pitch, column 1 starts at 124.75 + 2 = 126.75.
                val widthLeft = j * pixelEdgeLength + boundary
                val heightTop = i * pixelEdgeLength + boundary
                paint.color = pixelColors[i][j]
                canvas.drawRect(widthLeft, heightTop, widthLeft + rectWidth, heightTop + rectHeight, paint)
            }
        }
        //Record Bitmap
        bitmapScreenshot = bitmap

        // 遍历所有高亮显示的坐标，并将其显示在位图上
        for (highlightedCoordinate in selectedPixels) {
            val (i, j) = highlightedCoordinate
            val x = (j * pixelEdgeLength + boundary)
            val y = (i * pixelEdgeLength + boundary )
            // Samples the cell's top-left pixel to decide whether the overlay should be dark or
            // light.
            val grayscaleValue = getGrayscaleValue(getPixelColorAt(bitmap, x.toInt(), y.toInt()))
            val highlightedImage: Bitmap?
            if (isMultichannelSelect){
                highlightedImage = highlightedImageSelect
            }else{
                if (grayscaleValue > 124) {
                    highlightedImage = highlightedImageDark
                } else {
                    highlightedImage = highlightedImageLight
                }
            }
            if (highlightedImage != null) {
                // Centers the overlay inside the cell's square.
                canvas.drawBitmap(highlightedImage, x + (rectWidth - highlightedImage.width) / 2, y + (rectHeight - highlightedImage.height) / 2, null)
            }
        }

        // Timestamps are measured from the first recorded frame; a frame drawn 200 ms later is
        // stamped 200,000,000 ns.
        if (isRecordVideo) {
            codecInputSurface?.makeCurrent()
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                generateSurfaceFrame()
            }
            // 第一帧记录起始时间，之后按相对时间计算
            val currentNanoTime: Long
            if (codecStartNanoTime == -1L) {
                codecStartNanoTime = System.nanoTime()
                currentNanoTime = 0L
            } else {
                currentNanoTime = System.nanoTime() - codecStartNanoTime
            }
            codecInputSurface?.setPresentationTime(currentNanoTime)
            codecInputSurface?.swapBuffers()
        }
        // 更新视图以显示新的颜色
        // A surface that is being destroyed gives no canvas; this frame is then skipped.
        val surfaceCanvas = surfaceHolder.lockCanvas() ?: return
        // 清除背景
        surfaceCanvas.drawColor(Color.parseColor("#D3D3D3"))
        surfaceCanvas.drawBitmap(bitmap, 0f, 0f, paint)
        surfaceHolder.unlockCanvasAndPost(surfaceCanvas)
    }

    /**
     * Selected (row, col) pairs in insertion order. When the list is full, the oldest entry is
     * dropped first.
     */
    val selectedPixels = mutableListOf<Pair<Int, Int>>()
    /**
     * Only ACTION_UP changes the selection; returning true keeps the rest of the gesture coming to
     * this view. selectedPixelInter must be set, because it is dereferenced with !!.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                // 将坐标转换为像素坐标
                val pixelRow = (y / pixelEdgeLength).toInt().coerceIn(0, number - 1)
                val pixelCol = (x / pixelEdgeLength).toInt().coerceIn(0, number - 1)
                val pixelCoordinate = Pair(pixelRow, pixelCol)

                // 将当前像素坐标添加到列表中
                if (selectedPixels.contains(pixelCoordinate)) {
                    // 如果已经选中，移除该像素
                    selectedPixels.remove(pixelCoordinate)
                    selectedPixelInter!!.unSelectedPixel(selectedPixels)
                } else {
                    // With MAX_SELECTION = 1, tapping a new cell replaces the previous one, and
                    // tapping the selected cell deselects it.
                    if (selectedPixels.size < MAX_SELECTION) {
                        selectedPixels.add(pixelCoordinate)
                        selectedPixelInter!!.selectedPixel(selectedPixels)
                    } else {
                        // 如果列表中已经达到最大容量，移除第一个像素
                        selectedPixels.removeAt(0)
                        selectedPixels.add(pixelCoordinate)
                        selectedPixelInter!!.selectedPixel(selectedPixels)
                    }
                }
                isPixelUpdate = true
            }
        }
        return true
    }

    private var isMultichannelSelect = false
    /**
     * Also resets the shared MAX_SELECTION to 1 and returns to single-selection overlays.
     */
    fun clearSelection(){
        selectedPixels.clear()
        MAX_SELECTION=1
        isMultichannelSelect = false
        isPixelUpdate = true
    }

    /**
     * Any limit other than 1 switches to the select overlay and empties the current selection; a
     * limit of 1 keeps the existing list.
     */
    fun updateMaxSelection(newValue:Int) {
        if(newValue==1){isMultichannelSelect = false}
        else{
            isMultichannelSelect = true
            selectedPixels.clear()
        }
        MAX_SELECTION=newValue
        isPixelUpdate = true
    }

    private var lightAll = false
    /**
     * Starting value comes from preferences. toggleColorReverse changes it only in memory, and it
     * affects only readings set after the change.
     */
    private var isColorReverse = sharedPreferences?.getBoolean("colorReverse",false)?:false

    /**
     * Whites every cell and clears the focused cell, then reports the current selection list to
     * the listener.
     */
    private fun matrixClear() {
        for (i in 0..<number) {
            for (j in 0..<number) {
                pixelColors[i][j] = Color.WHITE
                pixelValue[i][j] = defaultVal
                pixelValueSave[i][j] = defaultVal
            }
        }
        selectedRow = -1
        selectedCol = -1
        selectedPixelInter!!.unSelectedPixel(selectedPixels)
        isPixelUpdate = true
    }

    /**
     * Assigns references, so the saved arrays change whenever the live arrays are later written in
     * place.
     */
    private fun saveDataUpdate() {
        pixelValueSave = pixelValue
        pixelGrayScaleSave = pixelGrayScale
    }

    /**
     * Indexes the stored orientation directly, without going through layoutChangeCoordinate.
     */
    fun getPixelValueSave(row: Int, col: Int): Float {
        return pixelValueSave[row][col]
    }

    /**
     * Each call flips the flag and requests a redraw.
     */
    fun lightAll() {
        lightAll = !lightAll
        isPixelUpdate = true
    }

    fun toggleColorReverse(isColorReverse: Boolean) {
        this.isColorReverse = isColorReverse
    }

    /**
     * The coordinate is first remapped into the current orientation. The reading is scaled between
     * that cell's limits and clamped to 0..1. With limits 100000..5000000, a reading of 1080000
     * gives 980000 / 4900000 = 0.2, so gray 51; reversed it is 0.8, so gray 204. Returns true only
     * when this call completes and commits a frame.
     */
    fun setPixelValue(row: Int, col: Int, value: Float): Boolean {
        var rowUpdate = row
        var colUpdate = col
        var completeUpdate = false

        // 处理布局变换
        val coordinate = layoutChangeCoordinate(rowUpdate, colUpdate)
        rowUpdate = coordinate[0]
        colUpdate = coordinate[1]

        // 读取高值和低值，并防止除零错误
        val maxValue = highLimitValue[rowUpdate][colUpdate]
        val minValue = lowLimitValue[rowUpdate][colUpdate]
        val range = maxValue - minValue

        // 计算 scale，确保在有效范围内，并处理特殊情况
        var scale = if (range == 0.0f) {
            0.0 // 如果范围为零，设置 scale 为 0
        } else {
            ((value - minValue) / range).coerceIn(0.0f, 1.0f).toDouble()
        }

        // 反转颜色（如果需要）
        if (isColorReverse) {
            scale = 1 - scale
        }

        // 更新像素值和颜色
        pixelValue[rowUpdate][colUpdate] = value
        pixelScale[rowUpdate][colUpdate] = scale.toFloat()
        pixelGrayScale[rowUpdate][colUpdate] = (scale * 255).toInt()
        pixelColors[rowUpdate][colUpdate] = Color.rgb(
            pixelGrayScale[rowUpdate][colUpdate],
            pixelGrayScale[rowUpdate][colUpdate],
            pixelGrayScale[rowUpdate][colUpdate]
        )
        // 更新选择
        if (rowUpdate == selectedRow && colUpdate == selectedCol) {
            selectedPixelInter?.selectedPixel(selectedPixels)
        }

        // 更新像素显示
        if (rowUpdate == number - 1 && colUpdate == number - 1) {
            if (!isFirstFrames) {
                isPixelUpdate = true
                // 保存数据更新
                saveDataUpdate()
                completeUpdate = true
            } else {
                isFirstFrames = false
            }
        }

        return completeUpdate
    }
    /**
     * Unlike initData, this sets the low limit to 0. It does not request a redraw.
     */
    fun reset() {
        for (i in 0..<number) {
            for (j in 0..<number) {
                highLimitValue[i][j] = 5000000F
                lowLimitValue[i][j] = 0F
                pixelValue[i][j] = defaultVal
                pixelValueSave[i][j] = defaultVal
                pixelColors[i][j] = Color.WHITE
                pixelGrayScale[i][j] = 0
            }
        }
    }

    /**
     * Logs the limits and reading of every cell at debug level.
     */
    fun put() {
        for (i in 0..<number) {
            for (j in 0..<number) {
                //Log the values
                Log.d(TAG, "highLimitValue: ${highLimitValue[i][j]} ,  lowLimitValue: ${lowLimitValue[i][j]}  , pixelValue: ${pixelValue[i][j]}")
            }
        }
    }

    /**
     * Clears the readings and colors but keeps the limits, then requests a redraw.
     */
    fun resetting(){
        for (i in 0..<number) {
            for (j in 0..<number) {
                pixelValue[i][j] = defaultVal
                pixelValueSave[i][j] = defaultVal
                pixelColors[i][j] = Color.WHITE
                pixelGrayScale[i][j] = 0
            }
        }
        isPixelUpdate = true
    }


    /**
     * Codes passed to layoutChange: 0 rotates, 1 mirrors horizontally, 2 mirrors vertically.
     */
    val LayoutChangeType_Rotate = 0
    val LayoutChangeType_MirroringHorizontal = 1
    val LayoutChangeType_MirroringVertical = 2
    var layoutChangeTypeRotate: Int = 0
        private set
    /**
     * Number of quarter turns to the right applied so far, always 0..3.
     */
    private var layoutChangeTypeRotateAngle = 0
    private var layoutChangeTypeMirroringHorizontal = false
    private var layoutChangeTypeMirroringVertical = false
    //用于获取布局改变得到的坐标,练习布局改变前的逻辑
    private fun layoutChangeCoordinate(row: Int, col: Int): IntArray {
        // Converts an incoming coordinate into the index where the rotated and mirrored arrays
        // hold that cell. With number 8 and one quarter turn, (1, 2) becomes (2, 6); after a
        // horizontal mirror as well, it becomes (2, 1).
        val coordinate = intArrayOf(row, col)
        //旋转角度
        when (layoutChangeTypeRotateAngle) {
            1 -> {//右旋转90°
                coordinate[0] = col
                coordinate[1] = number - 1 - row
            }

            2 -> {//右旋转180°
                coordinate[0] = number - 1 - row
                coordinate[1] = number - 1 - col
            }

            3 -> {//右旋转270°
                coordinate[0] = number - 1 - col
                coordinate[1] = row
            }
        }
        // Mirrors apply after the turns; a turn that follows a mirror swaps the two mirror flags in layoutRotateAngle90.
        if (layoutChangeTypeMirroringHorizontal) {
            coordinate[1] = number - 1 - coordinate[1]
        }
        if (layoutChangeTypeMirroringVertical) {
            coordinate[0] = number - 1 - coordinate[0]
        }

        return coordinate
    }

    /**
     * After transforming the arrays, it requests a redraw, points the saved arrays at the new
     * ones, and re-notifies the listener if a focused cell exists.
     */
    fun layoutChange(layoutChangeType: Int) {
        if (layoutChangeType == LayoutChangeType_Rotate) {
            layoutRotateAngle90()
        } else if (layoutChangeType == LayoutChangeType_MirroringHorizontal) {
            layoutMirroringHorizontal()
        } else if (layoutChangeType == LayoutChangeType_MirroringVertical) {
            layoutMirroringVertical()
        }
        isPixelUpdate = true
        saveDataUpdate()
        if (selectedRow != -1 && selectedCol != -1) {
            selectedPixelInter!!.selectedPixel(selectedPixels)
        }
    }

    /**
     * Each call adds a quarter turn, wrapping from 3 back to 0, and rebuilds the arrays as
     * new[i][j] = old[number-1-j][i]. The existing cell at (7, 0) therefore moves to (0, 0).
     */
    private fun layoutRotateAngle90() {
        ++layoutChangeTypeRotateAngle
        if (layoutChangeTypeRotateAngle > 3) layoutChangeTypeRotateAngle = 0
        // A quarter turn after a horizontal mirror equals a vertical mirror after the turn, and the other way round.
        layoutChangeTypeMirroringHorizontal = layoutChangeTypeMirroringVertical.also { layoutChangeTypeMirroringVertical = layoutChangeTypeMirroringHorizontal }
        // 创建新的二维数组，用于存储变换后的数据
        val newHighLimitValue= Array(number) {  FloatArray(number) }
        val newLowLimitValue = Array(number) {  FloatArray(number) }
        val newPixelValue = Array(number) {  FloatArray(number) }
        val newPixelColor = Array(number) {  IntArray(number)}
        val newPixelGrayScale = Array(number) {  IntArray(number)}
        val newPixelScale = Array(number) {  FloatArray(number)}
        // 循环遍历并变换数据
        for (i in 0..<number) {
            for (j in 0..<number) {
                // 根据变换规则进行变换
                newHighLimitValue[i][j] = highLimitValue[number-1-j][i]
                newLowLimitValue[i][j] = lowLimitValue[number-1-j][i]
                newPixelValue[i][j] = pixelValue[number-1-j][i]
                newPixelColor[i][j] = pixelColors[number-1-j][i]
                newPixelGrayScale[i][j] = pixelGrayScale[number-1-j][i]
                newPixelScale[i][j] = pixelScale[number-1-j][i]
            }
        }
        // 更新原始数组为新的数组
        highLimitValue = newHighLimitValue
        lowLimitValue = newLowLimitValue
        pixelValue = newPixelValue
        pixelColors = newPixelColor
        pixelGrayScale = newPixelGrayScale
        pixelScale = newPixelScale
    }

    /**
     * Flips the column order, new[i][j] = old[i][number-1-j]; calling it twice restores the layout
     * and the flag.
     */
    private fun layoutMirroringHorizontal() {
        layoutChangeTypeMirroringHorizontal = !layoutChangeTypeMirroringHorizontal
        // 创建新的二维数组，用于存储变换后的数据
        val newHighLimitValue= Array(number) {  FloatArray(number) }
        val newLowLimitValue = Array(number) {  FloatArray(number) }
        val newPixelValue = Array(number) {  FloatArray(number) }
        val newPixelColor = Array(number) {  IntArray(number)}
        val newPixelGrayScale = Array(number) {  IntArray(number)}
        val newPixelScale = Array(number) {  FloatArray(number)}
        // 循环遍历并变换数据
        for (i in 0..<number) {
            for (j in 0..<number) {
                // 根据变换规则进行变换
                newHighLimitValue[i][j] = highLimitValue[i][number-1-j]
                newLowLimitValue[i][j] = lowLimitValue[i][number-1-j]
                newPixelValue[i][j] = pixelValue[i][number-1-j]
                newPixelColor[i][j] = pixelColors[i][number-1-j]
                newPixelGrayScale[i][j] = pixelGrayScale[i][number-1-j]
                newPixelScale[i][j] = pixelScale[i][number-1-j]
            }
        }
        // 更新原始数组为新的数组
        highLimitValue = newHighLimitValue
        lowLimitValue = newLowLimitValue
        pixelValue = newPixelValue
        pixelColors = newPixelColor
        pixelGrayScale = newPixelGrayScale
        pixelScale = newPixelScale
    }

    /**
     * Flips the row order, new[i][j] = old[number-1-i][j]; calling it twice restores the layout
     * and the flag.
     */
    private fun layoutMirroringVertical() {
        layoutChangeTypeMirroringVertical = !layoutChangeTypeMirroringVertical
        // 创建新的二维数组，用于存储变换后的数据
        val newHighLimitValue= Array(number) {  FloatArray(number) }
        val newLowLimitValue = Array(number) {  FloatArray(number) }
        val newPixelValue = Array(number) {  FloatArray(number) }
        val newPixelColor = Array(number) {  IntArray(number)}
        val newPixelGrayScale = Array(number) {  IntArray(number)}
        val newPixelScale = Array(number) {  FloatArray(number)}
        // 循环遍历并变换数据
        for (i in 0..<number) {
            for (j in 0..<number) {
                // 根据变换规则进行变换
                newHighLimitValue[i][j] = highLimitValue[number-1-i][j]
                newLowLimitValue[i][j] = lowLimitValue[number-1-i][j]
                newPixelValue[i][j] = pixelValue[number-1-i][j]
                newPixelColor[i][j] = pixelColors[number-1-i][j]
                newPixelGrayScale[i][j] = pixelGrayScale[number-1-i][j]
                newPixelScale[i][j] = pixelScale[number-1-i][j]
            }
        }
        // 更新原始数组为新的数组
        highLimitValue = newHighLimitValue
        lowLimitValue = newLowLimitValue
        pixelValue = newPixelValue
        pixelColors = newPixelColor
        pixelGrayScale = newPixelGrayScale
        pixelScale = newPixelScale
    }

    /**
     * The coordinate is remapped like a reading. A cell's existing color does not change until its
     * next setPixelValue.
     */
    fun setHighLimitValue(row: Int, col: Int, value: Float) {
        var rowUpdate = row
        var colUpdate = col

        // 处理布局变换
        val coordinate = layoutChangeCoordinate(rowUpdate, colUpdate)
        rowUpdate = coordinate[0]
        colUpdate = coordinate[1]

        // 更新高限值
        highLimitValue[rowUpdate][colUpdate] = value
    }

    /**
     * Mapped the same way as the high limit; the new value applies from the cell's next reading.
     */
    fun setLowLimitValue(row: Int, col: Int, value: Float) {
        var rowUpdate = row
        var colUpdate = col

        // 处理布局变换
        val coordinate = layoutChangeCoordinate(rowUpdate, colUpdate)
        rowUpdate = coordinate[0]
        colUpdate = coordinate[1]

        // 更新低限值
        lowLimitValue[rowUpdate][colUpdate] = value
    }
    /**
     * When true, the next complete frame from setPixelValue is dropped and the flag is cleared.
     */
    private var isFirstFrames = true
    fun setIsFirstFrames() {
        isFirstFrames = true
    }

    /**
     * Sets every cell's limits, taking the low limit first and the high limit second.
     */
    fun setAllHighLimitValue(min: Float, max: Float) {
        for (i in 0..< number) {
            for (j in 0..< number) {
                highLimitValue[i][j] = max
                lowLimitValue[i][j] = min
            }
        }
    }

    /**
     * Reads the stored orientation directly; the coordinate is not remapped.
     */
    fun getHighLimitValue(row: Int, col: Int): Float {
        return highLimitValue[row][col]
    }

    fun getLowLimitValue(row: Int, col: Int): Float {
        return lowLimitValue[row][col]
    }

    /**
     * Returns the array object itself, so callers see, and can change, the view's saved data.
     */
    fun getPixelGrayScaleSave(): Array<IntArray> {
        return pixelGrayScaleSave
    }

}
