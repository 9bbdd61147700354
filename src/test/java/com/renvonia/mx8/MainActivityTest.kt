/*
 * Checks MainActivity's connection handling and its menu. With the meter in range, the activity
 * connects on launch and stops scanning. Its menu starts the array, chart and about screens, and
 * opening the array screen puts the meter in matrix mode. The toggle disconnects and reconnects,
 * and a lost link leads to an automatic rescan. With no meter present, the scan runs until fifteen
 * seconds have passed. Two back presses close the app, and the about screen closes with its back
 * button.
 */
package com.renvonia.mx8

import android.bluetooth.BluetoothAdapter
import android.widget.ImageButton
import com.renvonia.mx8.activity.ActivityAbout
import com.renvonia.mx8.activity.MainActivity
import com.renvonia.mx8.activity.ResistanceArrayActivity
import com.renvonia.mx8.activity.ResistanceChartActivity
import com.renvonia.mx8.meter.StandInMeter
import com.renvonia.mx8.meter.idle
import com.renvonia.mx8.meter.meterInRange
import com.renvonia.mx8.meter.phoneReady
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun icon(activity: MainActivity) =
        shadowOf(activity.findViewById<ImageButton>(R.id.show_bluetooth_popup_button).drawable).createdFromResId

    /**
     * True while any LE scan callback is registered with the default adapter's scanner.
     */
    private fun scanning() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty()

    @Test
    fun connectsToTheMeterAndOpensTheThreeItems() {
        val meter = meterInRange()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        assertEquals(R.drawable.bluetoothon, icon(main))
        assertEquals("蓝牙设备已连接", ShadowToast.getTextOfLatestToast())
        // Scanning has stopped once the meter is connected.
        assertFalse(scanning())

        main.findViewById<android.view.View>(R.id.item_array).performClick()
        assertEquals(ResistanceArrayActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The matrix mode is checked after queued work has run.
        idle()
        assertEquals(StandInMeter.Mode.MATRIX, meter.mode)
        main.findViewById<android.view.View>(R.id.item_resistance).performClick()
        assertEquals(ResistanceChartActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.findViewById<android.view.View>(R.id.item_about).performClick()
        assertEquals(ActivityAbout::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun toggleDisconnectsOrRescansAndALostLinkRescans() {
        val meter = meterInRange()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        val toggle = main.findViewById<ImageButton>(R.id.show_bluetooth_popup_button)
        // After the connect at launch, the first click disconnects; the icon is still off 500 ms
        // later, so a chosen disconnect brings no rescan.
        toggle.performClick()
        assertEquals("断开蓝牙设备连接", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.bluetoothoff, icon(main))
        idle(500)
        assertEquals(R.drawable.bluetoothoff, icon(main))

        // A second click rescans and reconnects within 500 ms.
        toggle.performClick()
        idle(500)
        assertEquals(R.drawable.bluetoothon, icon(main))

        // A link lost without being asked shows the failure toast and the off icon, then
        // reconnects by itself within 500 ms.
        meter.dropConnection()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("蓝牙设备连接失败"))
        assertEquals(R.drawable.bluetoothoff, icon(main))
        idle(500)
        assertEquals(R.drawable.bluetoothon, icon(main))
    }

    @Test
    fun aScanWithoutTheMeterStopsAfterFifteenSeconds() {
        phoneReady()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // At 14 s the scan is still running; one more second and it has stopped.
        idle(14000)
        assertTrue(scanning())
        idle(1000)
        assertFalse(scanning())
    }

    @Test
    fun twoBacksWithinTwoSecondsExit() {
        meterInRange()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first back press only shows a toast; a second press within two seconds finishes the
        // activity.
        main.onBackPressed()
        assertEquals("再次点击返回键退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aboutGoesBackWithItsButton() {
        val about = Robolectric.buildActivity(ActivityAbout::class.java).setup().get()
        about.findViewById<ImageButton>(R.id.Button_back).performClick()
        assertTrue(about.isFinishing)
    }
}
