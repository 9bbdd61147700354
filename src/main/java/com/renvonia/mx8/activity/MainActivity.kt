/*
 * Serves as the app's home screen. It starts a Bluetooth LE scan on creation, asks to connect to
 * any device found with a fixed name, and shows the link state with the toggle button's icon and a
 * toast. A handler stops the scan after a fixed delay. The connection listener stops scanning once
 * connected and restarts it when the link drops. The isBluetoothConnected flag is written by the
 * listener and the toggle button, and the button reads it to choose between disconnecting and
 * scanning again.
 */
package com.renvonia.mx8.activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.renvonia.mx8.BluetoothConnectionCallback
import com.renvonia.mx8.R
import com.renvonia.mx8.utils.DisplayUtils

class MainActivity : AppCompatActivity() {
    /**
     * Time of the last back press that did not exit, in epoch milliseconds; it starts at zero, so
     * the first press only warns.
     */
    private var lastBackPressedTime: Long = 0
    /**
     * Set by the connection listener on each state change and cleared by the toggle button on a
     * manual disconnect.
     */
    private var isBluetoothConnected = false
    /**
     * Bound to the main looper, so the delayed stop runs on the UI thread; it is kept as a field
     * so a later scan can cancel a pending stop.
     */
    private val scanStopHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Scanning starts before uiInit. The state listener looks up the toggle button itself when
        // an event arrives, and the layout is already set by then.
        startBluetoothDevicesDiscovery()
        uiInit()
    }

    /**
     * Runs on every scan start, so both ECBLE listeners are installed again each time.
     */
    private fun initBluetooth() {
        val activity = this
        ECBLE.onBluetoothDeviceFound { id, name, _, _ ->
            if (name == "01R-MX8") {
                // A connection is requested for each matching device the scan reports; scanning
                // stops only after the state listener reports a connection.
                ECBLE.createBLEConnection(activity, id)
            } else {
                Log.e("startBluetoothDevicesDiscovery", name)
            }
        }
        // 当有设备失去连接或者重新建立连接时，会收到连接变化通知
        ECBLE.onBLEConnectionStateChange { connected, _, errMsg ->
            val bluetoothToggleButton =
                findViewById<ImageButton>(R.id.show_bluetooth_popup_button)
            // The flag is set in the same UI-thread block as the icon, so the two change together.
            runOnUiThread {
                if (connected) {
                    isBluetoothConnected = true
                    ECBLE.stopBluetoothDevicesDiscovery(activity)
                    bluetoothToggleButton.setImageResource(R.drawable.bluetoothon)
                    showToast("蓝牙设备已连接")
                } else {
                    isBluetoothConnected = false
                    bluetoothToggleButton.setImageResource(R.drawable.bluetoothoff)
                    showToast("蓝牙设备连接失败: $errMsg")
                    // This restarts scanning without arming the stop timer again; if no stop is
                    // pending, the scan goes on until a connection or the toggle button ends it.
                    ECBLE.startBluetoothDevicesDiscovery(activity)
                }
            }
        }
    }

    private fun startBluetoothDevicesDiscovery() {
        val activity = this
        // Each call replaces the stop timer of an earlier call, so a retry from the toggle button
        // scans for its full time. The delay is 15 seconds although the log text says 5.
        scanStopHandler.removeCallbacksAndMessages(null)
        scanStopHandler.postDelayed({
            ECBLE.stopBluetoothDevicesDiscovery(activity)
            Log.d("BluetoothDiscovery", "扫描已停止，超时5秒")
        }, 15000)
        ECBLE.startBluetoothDevicesDiscovery(this)
        initBluetooth()
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun uiInit() {
        // Padding each side by the system-bar insets keeps content clear of the bars that
        // edge-to-edge drawing lays over it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        window.statusBarColor = getColor(R.color.colorWhite)
        val insetsController = ViewCompat.getWindowInsetsController(window.decorView)
        // A light appearance draws dark status icons, so they stay visible on the white bar.
        insetsController?.isAppearanceLightStatusBars = true
        window.navigationBarColor = Color.WHITE
        // isNavigationBarContrastEnforced is only available from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = true
        }
        val activity = this

        val resistanceChartLayout = findViewById<LinearLayout>(R.id.item_resistance)
        val resistanceArrayLayout = findViewById<LinearLayout>(R.id.item_array)
        val about = findViewById<LinearLayout>(R.id.item_about)

        resistanceChartLayout.setOnClickListener {
            startActivity(Intent(activity, ResistanceChartActivity::class.java))
        }
        resistanceArrayLayout.setOnClickListener {
            startActivity(Intent(activity, ResistanceArrayActivity::class.java))
            // This fixed command is written each time the array screen is opened.
            ECBLE.writeBLECharacteristicValue("310000000000000000000000000092", true)
        }
        about.setOnClickListener {
            startActivity(Intent(activity, ActivityAbout::class.java))
        }

        val bluetoothToggleButton = findViewById<ImageButton>(R.id.show_bluetooth_popup_button)
        bluetoothToggleButton.setOnClickListener {
            if (isBluetoothConnected) {
                // Both listeners are set to empty lambdas before closing, so the state listener
                // from initBluetooth does not treat this closing as a loss and restart scanning.
                ECBLE.onBLECharacteristicValueChange { _, _ -> }
                ECBLE.onBLEConnectionStateChange { _, _, _ -> }
                ECBLE.closeBLEConnection()
                bluetoothToggleButton.setImageResource(R.drawable.bluetoothoff)
                isBluetoothConnected = false
                showToast("断开蓝牙设备连接")
            } else {
                // Scanning again calls initBluetooth, which puts back the listeners emptied by a
                // disconnect.
                startBluetoothDevicesDiscovery()
            }
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // For example, presses at 10000 and 11500 ms are 1500 ms apart, which is under 2000, so
        // the app exits. A press at 12500 after one at 10000 only stores the new time and warns
        // again.
        if (currentTime - lastBackPressedTime < 2000) {
            super.onBackPressed()
            // finishAffinity also closes the activities below this one in the task that share its
            // affinity.
            finishAffinity()
        } else {
            lastBackPressedTime = currentTime
            Toast.makeText(this, "再次点击返回键退出应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initBluetoothWindow() {
        val bluetoothToggleButton = findViewById<ImageButton>(R.id.show_bluetooth_popup_button)
        val popupWindow = BluetoothPopupWindow(this)

        popupWindow.setBluetoothConnectionCallback(object : BluetoothConnectionCallback {
            override fun onConnectionSuccess() {
                showToast("蓝牙设备连接成功")
                isBluetoothConnected = true
                bluetoothToggleButton.setImageResource(R.drawable.bluetoothon)
            }

            override fun onConnectionFailure(errCode: Int, errMsg: String) {
                isBluetoothConnected = false
                showToast("蓝牙设备连接失败: $errMsg")
                bluetoothToggleButton.setImageResource(R.drawable.bluetoothoff)
            }
        })

        popupWindow.setOnDismissListener {
            DisplayUtils.setBgAlpha(this@MainActivity, 1.0f)
        }

        val activity = this

        bluetoothToggleButton.setOnClickListener {
            if (isBluetoothConnected) {
                ECBLE.onBLECharacteristicValueChange { _, _ -> }
                ECBLE.onBLEConnectionStateChange { _, _, _ -> }
                ECBLE.closeBLEConnection()
                bluetoothToggleButton.setImageResource(R.drawable.bluetoothoff)
                isBluetoothConnected = false
                showToast("断开蓝牙设备连接")
            } else {
                popupWindow.animationStyle = R.style.PopupAnimationStyle
                DisplayUtils.setBgAlpha(activity, 0.5f)
                popupWindow.showAtLocation(it, Gravity.CENTER, 0, 0)
            }
        }
    }
}
