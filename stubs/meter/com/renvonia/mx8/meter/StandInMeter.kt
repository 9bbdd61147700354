/*
 * Stand-in for the 01R-MX8 Bluetooth LE resistance meter, a device that can't be had here. It runs
 * on Robolectric's Bluetooth shadows: it advertises its name, serves one service with a notify and
 * a write characteristic, and answers the app's commands from its own state (battery level, mode,
 * and the resistances its caller sets), streaming chart or matrix frames between start and stop.
 */
package com.renvonia.mx8.meter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow
import java.util.UUID
import kotlin.math.roundToLong

class StandInMeter(val name: String = "01R-MX8", val address: String = "5C:01:3B:4A:00:08") {
    enum class Mode { SINGLE, MULTI, MATRIX }

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val handler = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val notify = BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private val write = BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    var battery = 80
    var mode = Mode.SINGLE
    var running = false
        private set
    /** Milliseconds between frames while running. */
    var interval = 100L
    var speed = 0
        private set
    var fastSampling = false
        private set
    /** The 8 channel resistances in ohms; chart frames carry them in this order. */
    val chartResistances = DoubleArray(8) { 1000.0 }
    /** The 64 cell resistances in ohms, row by row; matrix frames carry them in this order. */
    val matrixResistances = DoubleArray(64) { 1000.0 }
    /** Every command the app wrote, as hex, oldest first. */
    val commands = mutableListOf<String>()

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var advertisement: ScanResult? = null

    init {
        service.addCharacteristic(notify)
        service.addCharacteristic(write)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        // One meter is in range at a time: the one made before stops advertising.
        inRange?.advertisement = null
        inRange = this
    }

    private val advertising = object : Runnable {
        override fun run() {
            val result = advertisement ?: return
            if (gatt != null) return
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            handler.postDelayed(this, 200)
        }
    }

    /** Advertises every 200 ms while not connected, as the meter does, to the scans running then. */
    fun advertise(rssi: Int = -50) {
        advertisement = ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos())
        handler.removeCallbacks(advertising)
        handler.post(advertising)
    }

    private fun disconnected() {
        running = false
        gatt = null
        handler.post(advertising)
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        this.app = app
        this.gatt = gatt
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) disconnected()
                app.onConnectionStateChange(gatt, status, newState)
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                receive(characteristic.value)
            }
        })
        handler.post { shadow.notifyConnection(address) }
    }

    /** The link drops, as when the meter goes out of range. */
    fun dropConnection() {
        gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) }
    }

    private fun receive(bytes: ByteArray) {
        val hex = bytes.joinToString("") { "%02x".format(it) }
        commands.add(hex)
        when {
            hex.startsWith("31ff") -> handler.post { send(batteryFrame(battery)) }
            hex.startsWith("310201") -> if (!running) {
                running = true
                handler.postDelayed(::stream, interval)
            }
            hex.startsWith("310200") -> running = false
            hex.startsWith("310000") -> mode = Mode.MATRIX
            hex.startsWith("310001") -> mode = Mode.MULTI
            hex.startsWith("310002") -> mode = Mode.SINGLE
            hex.startsWith("3101") -> {
                speed = hex.substring(4, 8).toInt(16)
                fastSampling = hex.substring(8, 10) == "01"
            }
        }
    }

    private fun stream() {
        if (!running || gatt == null) return
        send(if (mode == Mode.MATRIX) matrixFrame(matrixResistances) else chartFrame(mode.ordinal + 1, chartResistances))
        handler.postDelayed(::stream, interval)
    }

    /** Notifies the app, as the meter's notify characteristic does. */
    fun send(bytes: ByteArray) {
        val gatt = gatt ?: return
        app?.onCharacteristicChanged(gatt, notify, bytes)
    }

    companion object {
        private var inRange: StandInMeter? = null

        /** Top two bits pick the scale (0x40 milliohms, 0x80 kilohms, else ohms); the low 20 bits hold the number. */
        fun encode(ohms: Double): ByteArray {
            val (scale, number) = when {
                ohms < 1000 -> 0x40 to (ohms * 1000).roundToLong()
                ohms < 0x100000 -> 0x00 to ohms.roundToLong()
                else -> 0x80 to (ohms / 1000).roundToLong()
            }
            val value = scale shl 16 or number.toInt().coerceIn(0, 0xFFFFF)
            return byteArrayOf((value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
        }

        /** 27 bytes: 0x31, the mode byte, 8 values, 0x92. */
        fun chartFrame(modeByte: Int, ohms: DoubleArray) =
            byteArrayOf(0x31, modeByte.toByte()) + ohms.flatMap { encode(it).toList() } + 0x92.toByte()

        /** 195 bytes: 0x31 0x00, 64 values, 0x92. */
        fun matrixFrame(ohms: DoubleArray) =
            byteArrayOf(0x31, 0x00) + ohms.flatMap { encode(it).toList() } + 0x92.toByte()

        /** 27 bytes: 0x31 0xFF, the level, 0x92 last. */
        fun batteryFrame(level: Int) = ByteArray(27).also {
            it[0] = 0x31
            it[1] = 0xFF.toByte()
            it[2] = level.toByte()
            it[26] = 0x92.toByte()
        }
    }
}
