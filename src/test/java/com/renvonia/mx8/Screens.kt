package com.renvonia.mx8

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceHolder
import com.github.mikephil.charting.charts.LineChart
import com.renvonia.mr256.view.MatrixView
import java.lang.reflect.Proxy
import com.renvonia.mx8.activity.MainActivity
import com.renvonia.mx8.activity.ResistanceArrayActivity
import com.renvonia.mx8.meter.StandInMeter
import com.renvonia.mx8.meter.idle
import com.renvonia.mx8.meter.meterInRange
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity connected to the stand-in meter, and the screen one of its items opens. */
fun <T : Activity> openFromMenu(item: Int, screen: Class<T>): Pair<StandInMeter, ActivityController<T>> {
    val meter = meterInRange()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle(500)
    main.findViewById<android.view.View>(item).performClick()
    val intent: Intent = shadowOf(main).nextStartedActivity
    return meter to Robolectric.buildActivity(screen, intent).setup()
}

/** Lets time pass on the main looper and, as much, on the clock and the app's worker threads. */
fun run(millis: Long) {
    var left = millis
    while (left > 0) {
        idle(minOf(left, 50))
        Thread.sleep(minOf(left, 50))
        left -= 50
    }
    Thread.sleep(50)
    idle()
}

/** Plays the host's part for MatrixView's surface: the created callback, and a holder whose canvas draws into a bitmap. */
fun surfaceUp(view: MatrixView): Bitmap {
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.width.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val holder = Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
        when (method.name) {
            "lockCanvas" -> Canvas(bitmap)
            "isCreating" -> false
            else -> null
        }
    } as SurfaceHolder
    MatrixView::class.java.getDeclaredField("surfaceHolder").apply { isAccessible = true }.set(view, holder)
    view.surfaceCreated(holder)
    return bitmap
}

/** Taps where the chart draws an entry: its content starts 56 dp from the left and ends 8 dp from the right, 8 dp from the top and 24 dp from the bottom. */
fun tapEntry(chart: LineChart, x: Float, y: Float) {
    val d = chart.resources.displayMetrics.density
    val left = 56 * d
    val px = left + (x - chart.xAxis.axisMinimum) / (chart.xAxis.axisMaximum - chart.xAxis.axisMinimum) * (chart.width - 8 * d - left)
    val bottom = chart.height - 24 * d
    val py = bottom - (y - chart.axisLeft.axisMinimum) / (chart.axisLeft.axisMaximum - chart.axisLeft.axisMinimum) * (bottom - 8 * d)
    val time = SystemClock.uptimeMillis()
    chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, px, py, 0))
    chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, px, py, 0))
}

/** Taps the middle of a MatrixView cell. */
fun tapCell(matrix: MatrixView, row: Int, col: Int) {
    val edge = (matrix.width - 2f) / 8
    val time = SystemClock.uptimeMillis()
    matrix.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, edge * (col + 0.5f), edge * (row + 0.5f), 0))
}

/** The matrix screen opened from the menu, with its surface up as the host brings it. */
fun openMatrix(): Triple<StandInMeter, ActivityController<ResistanceArrayActivity>, MatrixView> {
    val (meter, controller) = openFromMenu(R.id.item_array, ResistanceArrayActivity::class.java)
    val matrix = controller.get().findViewById<MatrixView>(R.id.matrixView)
    surfaceUp(matrix)
    return Triple(meter, controller, matrix)
}
