/*
 * Sends the battery read command through ECBLE at once and then every five minutes on the main
 * looper until stopped.
 */
package com.renvonia.mx8.activity

import android.os.Handler
import android.os.Looper

private const val BATTERY_READ_INTERVAL = 300_000L // 5分钟

class BatteryReadScheduler {
    private val handler = Handler(Looper.getMainLooper())

    val batteryReadCommand = "31ff00000000000000000000000092"

        private val batteryReadRunnable = object : Runnable {
        override fun run() {
            ECBLE.writeBLECharacteristicValue(batteryReadCommand, true)
            handler.postDelayed(this, BATTERY_READ_INTERVAL)
        }
    }

    /**
     * The runnable reposts itself each time it runs; stopBatteryRead removes the pending post.
     */
    fun startBatteryRead() {
        handler.postDelayed(batteryReadRunnable, BATTERY_READ_INTERVAL)
        // 启动时立即执行一次
        ECBLE.writeBLECharacteristicValue(batteryReadCommand, true)
    }

    fun stopBatteryRead() {
        handler.removeCallbacks(batteryReadRunnable)
    }
}
