/*
 * Launches WelcomeActivity the way the home screen would and checks that it opens MainActivity
 * only after about a second, with a fade-in transition. It also checks that the fade-out animation
 * resource loads as an alpha animation.
 */
package com.renvonia.mx8

import android.content.Intent
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import com.renvonia.mx8.activity.MainActivity
import com.renvonia.mx8.activity.WelcomeActivity
import com.renvonia.mx8.meter.idle
import com.renvonia.mx8.meter.meterInRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheAdapterAndStartsMainActivityAfterASecond() {
        meterInRange()
        val launcher = RuntimeEnvironment_launcher()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launcher).setup().get()
        // At 900 ms MainActivity has not been started, but by 1100 ms it is the latest screen
        // started.
        idle(900)
        assertEquals(null, started(welcome).firstOrNull { it.component?.className == MainActivity::class.java.name })
        idle(200)
        assertEquals(MainActivity::class.java.name, started(welcome).last().component?.className)
        assertEquals(R.anim.fade_in, shadowOf(welcome).pendingTransitionEnterAnimationResourceId)
        assertTrue(AnimationUtils.loadAnimation(welcome, R.anim.fade_out) is AlphaAnimation)
    }

    /**
     * Builds the package's launch intent so the screen starts as it would from the launcher.
     */
    private fun RuntimeEnvironment_launcher(): Intent {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    /**
     * Takes every started intent queued on the shadow until none is left, so each call also
     * empties the queue.
     */
    private fun started(activity: WelcomeActivity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()
}
