/*
 * Drives MainActivity under Robolectric with the meter in range and checks the Bluetooth device
 * popup. The test calls the private initBluetoothWindow, uses the connection button to open the
 * popup, and reads the popup's device list. It then forces a swipe refresh and taps the row to
 * connect. Finally it destroys the activity to see that the list's periodic refresh stops. A
 * second test disables the default adapter first and expects an error toast and a jump to the
 * system Bluetooth settings.
 */
package com.renvonia.mx8

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.database.DataSetObserver
import android.provider.Settings
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renvonia.mx8.activity.MainActivity
import com.renvonia.mx8.meter.idle
import com.renvonia.mx8.meter.meterInRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothPopupWindowTest {
    @Test
    fun listsTheMeterRefreshesAndConnectsOnATap() {
        meterInRange()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        idle(500)
        // initBluetoothWindow is private, so only reflection with isAccessible can reach it;
        // renaming the method breaks this line when the test runs, not when it compiles.
        MainActivity::class.java.getDeclaredMethod("initBluetoothWindow").apply { isAccessible = true }.invoke(main)
        val toggle = main.findViewById<ImageButton>(R.id.show_bluetooth_popup_button)
        // The meter is already connected after idle(500), so the first click disconnects and only
        // the second click opens the popup.
        toggle.performClick()
        assertEquals("断开蓝牙设备连接", ShadowToast.getTextOfLatestToast())
        toggle.performClick()
        val popup = shadowOf(main.application).latestPopupWindow
        assertTrue(popup.isShowing)
        // The window is dimmed to alpha 0.5 while the popup shows; it returns to 1.0 once a
        // successful connect closes the popup.
        assertEquals(0.5f, main.window.attributes.alpha)

        idle(500)
        val list = popup.contentView.findViewById<ListView>(R.id.list_view)
        // Exactly one row, because the meter in range is the only device the scan finds during the
        // idle.
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("01R-MX8", row.findViewById<TextView>(R.id.tv_name).text)
        assertEquals("-50", row.findViewById<TextView>(R.id.tv_rssi).text)
        // createdFromResId tells which drawable each ImageView got: at RSSI -50 the signal icon is
        // s4, and a BLE device gets the ble icon.
        assertEquals(R.drawable.s4, shadowOf(row.findViewById<ImageView>(R.id.iv_rssi).drawable).createdFromResId)
        assertEquals(R.drawable.ble, shadowOf(row.findViewById<ImageView>(R.id.iv_type).drawable).createdFromResId)

        val swipe = popup.contentView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter, so
        // the test fetches it and calls onRefresh as a swipe would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (refresh as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh empties the list at once, and the row returns only after the rescan, hence the
        // 1500 ms idle before the count is 1 again.
        assertEquals(0, list.adapter.count)
        idle(1500)
        assertEquals(1, list.adapter.count)

        // Tapping the row shows a ProgressDialog while connecting. After idle, that dialog is
        // hidden, a toast reports the result, the toggle icon is bluetoothon and the popup is
        // closed.
        list.performItemClick(row, 0, 0)
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("蓝牙设备连接成功", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.bluetoothon, shadowOf(toggle.drawable).createdFromResId)
        assertFalse(popup.isShowing)
        assertEquals(1.0f, main.window.attributes.alpha)

        // The 400 ms refresh ends with the activity that holds the popup.
        var refreshes = 0
        // Counts every data-set change the adapter reports after the activity is torn down; any
        // tick of the refresh would raise it above zero.
        list.adapter.registerDataSetObserver(object : DataSetObserver() { override fun onChanged() { refreshes++ } })
        controller.pause().stop().destroy()
        idle(2000)
        assertEquals(0, refreshes)
    }

    @Test
    fun adapterErrorsToastAndOpenSettings() {
        meterInRange()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The adapter is disabled after setup but before initBluetoothWindow runs, so it is the
        // window's own adapter check that fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        MainActivity::class.java.getDeclaredMethod("initBluetoothWindow").apply { isAccessible = true }.invoke(main)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("openBluetoothAdapter error, errCode=10001"))
        // Besides the toast carrying errCode=10001, the activity starts ACTION_BLUETOOTH_SETTINGS.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
