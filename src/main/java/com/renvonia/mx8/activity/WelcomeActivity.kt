/*
 * Splash screen that shows an edge-to-edge welcome layout, sends the user to the all-files-access
 * settings page when the app lacks that access, and asks ECBLE to open the Bluetooth adapter. The
 * adapter state callback drives what happens next. On success it waits one second on the lifecycle
 * scope and then starts MainActivity with a fade; on failure the error code sends the user to a
 * system settings screen, an app-settings dialog or a toast. The storage result returns through
 * onActivityResult, and runtime permission results go to EasyPermissions, whose grant callback
 * tries opening the adapter again.
 */
package com.renvonia.mx8.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.renvonia.mx8.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class WelcomeActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Request code that onActivityResult matches to recognise the return from the all-files-access
     * settings screen; results under any other code are ignored there.
     */
    private val REQUEST_CODE_MANAGE_STORAGE = 1024 // 用于标识权限请求


    /**
     * setupUI runs first so the layout and R.id.main exist before anything else. The storage check
     * and the adapter open are started back to back without waiting on each other, so the settings
     * screen and the Bluetooth callback can overlap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUI()
        checkStoragePermission()
        openBluetoothAdapter()
    }

    private fun checkStoragePermission() {
        // When access is already held, nothing is launched and only a log line is written.
        if (!Environment.isExternalStorageManager()) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            // The package: URI opens the settings screen on this app's own entry.
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent, REQUEST_CODE_MANAGE_STORAGE)
        } else {
            Log.d("WelcomeActivity", "All file access permission granted.")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_MANAGE_STORAGE) {
            // The result code is ignored and access is read again from the system, because the
            // user may have switched it on or just backed out.
            if (Environment.isExternalStorageManager()) {
                Log.d("WelcomeActivity", "All file access permission granted after user action.")
            } else {
                Toast.makeText(this, "未授予所有文件访问权限", Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun setupUI() {
        setContentView(R.layout.activity_welcome)
        enableEdgeToEdge()
        // Pads the root view by the system bar insets so content drawn edge-to-edge is not hidden
        // under the status or navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        window.statusBarColor = 0x00FFFFFF
        window.navigationBarColor = Color.WHITE
        // Light status bar appearance draws dark icons, which keeps them visible through the
        // transparent bar over a light layout.
        ViewCompat.getWindowInsetsController(window.decorView)?.isAppearanceLightStatusBars = true

        // 对于API 29及以上版本，移除导航栏的对比度强制显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
    }
    private fun startMainActivity() {
        // The coroutine belongs to lifecycleScope, so if this activity is destroyed during the
        // one-second delay, MainActivity is never started.
        lifecycleScope.launch {
            delay(1000)
            startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun openBluetoothAdapter() {
        // The handler is switched onto the UI thread because it starts activities and shows
        // toasts; errMsg is not used, and only errCode picks the recovery path.
        ECBLE.onBluetoothAdapterStateChange { isSuccess, errCode, errMsg ->
            runOnUiThread {
                if (isSuccess) {
                    Log.i("WelcomeActivity", "Bluetooth adapter enabled.")
                    startMainActivity()
                } else {
                    handleBluetoothAdapterErrors(errCode)
                }
            }
        }
        ECBLE.openBluetoothAdapter(this)
    }
    private fun handleBluetoothAdapterErrors(errCode: Int) {
        Log.d("WelcomeActivity", "Handling Bluetooth adapter error, code: $errCode")
        // For example, errCode 10003 goes to showPermissionDialog, which picks the location
        // message; any code outside 10001 to 10004 only shows a toast with that code.
        when (errCode) {
            10001 -> navigateToSettings(Settings.ACTION_BLUETOOTH_SETTINGS)
            10002 -> navigateToSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            10003, 10004 -> showPermissionDialog(errCode)
            else -> Toast.makeText(this, "未知错误代码: $errCode", Toast.LENGTH_SHORT).show()
        }
    }

    private fun navigateToSettings(action: String) {
        startActivity(Intent(action))
    }

    private fun showPermissionDialog(errCode: Int) {
        val message = if (errCode == 10003) {
            "请打开应用的定位权限"
        } else {
            "请打开应用的蓝牙权限，允许应用使用蓝牙连接附近的设备"
        }
        // The EasyPermissions AppSettingsDialog offers to open this app's settings page, where the
        // user grants the permission by hand.
        AppSettingsDialog.Builder(this)
            .setTitle("权限提示")
            .setRationale(message)
            .build()
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == 15511555) {
            Log.d("WelcomeActivity", "All required permissions granted.")
            ECBLE.openBluetoothAdapter(this)
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A permanently denied permission can no longer be requested by a system prompt, so the
        // user is sent to app settings instead; otherwise only a toast appears and the adapter is
        // not retried.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        } else {
            Toast.makeText(this, "权限被拒绝，无法继续操作", Toast.LENGTH_LONG).show()
        }
    }

}
