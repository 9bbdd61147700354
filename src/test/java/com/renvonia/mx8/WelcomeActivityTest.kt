/*
 * Checks WelcomeActivity's start-up gate against shadowed Bluetooth, location, permission and
 * app-op state. Each failing check opens its own settings screen or the permission library's
 * settings dialog. A permission result either retries the checks on to MainActivity, or explains
 * with a toast, or opens settings. A refused all-files grant ends in a toast when the user comes
 * back. Shadow state lives on the shared application, so each step restores what the step before
 * changed.
 */
package com.renvonia.mx8

import android.Manifest
import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import com.renvonia.mx8.activity.MainActivity
import com.renvonia.mx8.activity.WelcomeActivity
import com.renvonia.mx8.meter.idle
import com.renvonia.mx8.meter.meterInRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        meterInRange()
    }

    /**
     * Waits 1100 ms after setup so that, when every check passes, MainActivity has been started.
     */
    private fun launch() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get().also { idle(1100) }

    /**
     * Empties the started-intent queue, skips permission-request intents, and names each intent by
     * its target class or, for settings screens, its action.
     */
    private fun startedClasses(activity: WelcomeActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.map { it.component?.className ?: it.action }.toList()

    @Test
    fun eachAdapterErrorLeadsToItsSettingsScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals(listOf(Settings.ACTION_BLUETOOTH_SETTINGS), startedClasses(launch()))

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS), startedClasses(launch()))

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // A denied location permission is requested with the screen's request code and then sent
        // to the library's settings dialog.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val welcome = launch()
        assertEquals(15511555, shadowOf(welcome).lastRequestedPermission.requestCode)
        assertEquals(listOf(AppSettingsDialogHolderActivity::class.java.name), startedClasses(welcome))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(listOf(AppSettingsDialogHolderActivity::class.java.name), startedClasses(launch()))
    }

    @Test
    fun grantedPermissionsRetryTheAdapterAndDeniedOnesExplainOrOpenSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val welcome = launch()
        startedClasses(welcome)
        val perms = arrayOf(Manifest.permission.BLUETOOTH_SCAN)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // A granted result runs the checks again and, after the same delay, opens MainActivity.
        welcome.onRequestPermissionsResult(15511555, perms, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle(1100)
        assertEquals(listOf(MainActivity::class.java.name), startedClasses(welcome))

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        // A denial the system would still explain gets a toast and starts nothing.
        welcome.onRequestPermissionsResult(15511555, perms, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("权限被拒绝，无法继续操作", ShadowToast.getTextOfLatestToast())
        assertTrue(startedClasses(welcome).isEmpty())

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, false)
        // A denial with no rationale to show opens the settings dialog instead.
        welcome.onRequestPermissionsResult(15511555, perms, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(AppSettingsDialogHolderActivity::class.java.name), startedClasses(welcome))
    }

    @Test
    fun refusedAllFilesAccessShowsAToastOnReturn() {
        // The all-files grant is refused before launch, so setup starts its settings screen for a
        // result. Returning result code 0, the canceled code, shows the toast.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(92 /* OP_MANAGE_EXTERNAL_STORAGE */, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        shadowOf(controller.get()).receiveResult(request.intent, 0, null)
        assertEquals("未授予所有文件访问权限", ShadowToast.getTextOfLatestToast())
    }
}
