package com.renvonia.mx8

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.SurfaceHolder
import com.renvonia.mr256.view.MatrixView
import java.lang.reflect.Proxy
import com.renvonia.mx8.activity.MainActivity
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
