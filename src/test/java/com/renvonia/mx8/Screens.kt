package com.renvonia.mx8

import android.app.Activity
import android.content.Intent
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

/** Lets the app's worker threads catch up with what the main looper delivered, as time passes. */
fun run(millis: Long) {
    var left = millis
    while (left > 0) {
        idle(minOf(left, 50))
        Thread.sleep(15)
        left -= 50
    }
    Thread.sleep(50)
    idle()
}
