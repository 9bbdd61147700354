/*
 * Starts the app as the launcher does, under Robolectric, with the stand-in meter in range, lets
 * its own flow run on (WelcomeActivity opens the adapter, MainActivity finds and connects to the
 * meter) and prints the screens it reaches and what they show. A start, not a test: it asserts
 * nothing. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.renvonia.mx8.meter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renvonia.mx8.activity.MainActivity
import com.renvonia.mx8.activity.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val meter = meterInRange()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        show(welcome)
        idle(1100)
        val next = generateSequence { shadowOf(welcome).nextStartedActivity }.last()
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle(1000)
        show(main)
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        println("Meter ${meter.name} at ${meter.address}: connected, commands received ${meter.commands}")
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        describe(activity.window.decorView, "  ")
    }

    private fun describe(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is TextView && view.text.isNotEmpty() -> println("$indent${view.javaClass.simpleName}: ${view.text}")
            view is ImageView && view.contentDescription != null -> println("$indent${view.javaClass.simpleName}: [${view.contentDescription}] ${view.resources.getResourceEntryName(shadowOf(view.drawable).createdFromResId)}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ")
    }
}
