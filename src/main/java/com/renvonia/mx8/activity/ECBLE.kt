/*
 * Wraps Android's BLE API for one meter at a time. Callers register one handler per event through
 * the setters, call openBluetoothAdapter to check readiness, and scan; found devices are
 * remembered by address. They then connect, and gattCallback walks through connect, service
 * discovery, notification setup and the MTU request before it reports the connection. The current
 * BluetoothGatt and its write characteristic are shared state: writeBLECharacteristicValue needs
 * both, and closeBLEConnection and fail clear them together. Incoming notifications go to both
 * value handlers.
 */
package com.renvonia.mx8.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.renvonia.mx8.utils.DataTransfor
import java.util.UUID

/**
 * The app's Bluetooth LE layer on Android's BLE API: adapter checks, scanning, one GATT connection
 * to the meter, hex writes and notifications. Callbacks come on Bluetooth threads; callers post to
 * the UI thread themselves. Error codes: 10001 Bluetooth off or missing, 10002 location services
 * off, 10003 location permission missing, 10004 Bluetooth permission missing.
 */
@SuppressLint("MissingPermission")
object ECBLE {
    private const val PERMISSION_REQUEST_CODE = 15511555

    /** Room for the 195-byte matrix frame plus the 3-byte ATT header. */
    private const val MTU = 247
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Each handler starts as a no-op, so events that come before registration are dropped, and
     * registering again replaces the previous handler.
     */
    private var adapterStateChange: (Boolean, Int, String) -> Unit = { _, _, _ -> }
    private var deviceFound: (String, String, String, Int) -> Unit = { _, _, _, _ -> }
    private var connectionStateChange: (Boolean, Int, String) -> Unit = { _, _, _ -> }
    private var valueChange: (String, String) -> Unit = { _, _ -> }
    private var valueChangeBytes: (ByteArray) -> Unit = {}

    /**
     * Filled by scanning and keyed by address, with the latest result for an address winning;
     * createBLEConnection looks here first.
     */
    private val foundDevices = mutableMapOf<String, BluetoothDevice>()
    /**
     * The one live connection, or null. fail compares against it to tell the current connection
     * from one already closed.
     */
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    fun onBluetoothAdapterStateChange(callback: (Boolean, Int, String) -> Unit) {
        adapterStateChange = callback
    }

    fun onBluetoothDeviceFound(callback: (String, String, String, Int) -> Unit) {
        deviceFound = callback
    }

    fun onBLEConnectionStateChange(callback: (Boolean, Int, String) -> Unit) {
        connectionStateChange = callback
    }

    fun onBLECharacteristicValueChange(callback: (String, String) -> Unit) {
        valueChange = callback
    }

    fun setOnBLECharacteristicValueChangeBytes(onBLECharacteristicValueChangeBytes: (ByteArray) -> Unit) {
        valueChangeBytes = onBLECharacteristicValueChangeBytes
    }

    private fun manager(context: Context) = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?

    /**
     * Reports true when scanning can start; otherwise false with the first error found. Missing
     * permissions are asked for when the context is an Activity.
     */
    fun openBluetoothAdapter(context: Context) {
        val missingLocation = listOf(Manifest.permission.ACCESS_FINE_LOCATION).filterNot { granted(context, it) }
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so older
        // versions never report 10004.
        val missingBluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).filterNot { granted(context, it) }
        } else {
            emptyList()
        }
        val adapter = manager(context)?.adapter
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val missing = missingLocation + missingBluetooth
        // The request is asynchronous, so the report below still reflects the permissions held
        // now. After the user answers, a new call reports the new state.
        if (context is Activity && missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(context, missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
        when {
            // Checks run in this order and only the first failure is reported: with Bluetooth off
            // and the location permission missing, the result is 10001.
            adapter == null || !adapter.isEnabled -> adapterStateChange(false, 10001, "Bluetooth is off")
            locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager) ->
                adapterStateChange(false, 10002, "Location services are off")
            missingLocation.isNotEmpty() -> adapterStateChange(false, 10003, "Location permission missing")
            missingBluetooth.isNotEmpty() -> adapterStateChange(false, 10004, "Bluetooth permission missing")
            else -> adapterStateChange(true, 0, "")
        }
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            foundDevices[device.address] = device
            // Every advertisement is reported, so one device arrives many times with its current
            // RSSI. The address is passed both as id and as the third argument, and a missing name
            // becomes "".
            deviceFound(device.address, device.name ?: "", device.address, result.rssi)
        }
    }

    fun startBluetoothDevicesDiscovery(context: Context) {
        // With no manager, adapter or LE scanner, as when Bluetooth is off, the call does nothing
        // and reports nothing.
        manager(context)?.adapter?.bluetoothLeScanner?.startScan(scanCallback)
    }

    fun stopBluetoothDevicesDiscovery(context: Context) {
        manager(context)?.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /**
     * Connects, discovers the service that has a notify and a write characteristic, turns on its
     * notifications and asks for the MTU; the connection is reported once the MTU is settled.
     */
    fun createBLEConnection(context: Context, id: String) {
        // A repeated advertisement of the device being connected does not restart the connection.
        if (gatt?.device?.address == id) return
        // The previous connection is closed first. Because closeBLEConnection clears gatt before
        // closing, late events from that connection fall into fail's stale check and are not
        // reported.
        closeBLEConnection()
        // An address not seen in this scan falls back to getRemoteDevice; without an adapter the
        // call returns without any report.
        val device = foundDevices[id] ?: manager(context)?.adapter?.getRemoteDevice(id) ?: return
        gatt = device.connectGatt(context, false, gattCallback)
    }

    /** Closing on request reports nothing; only a failed or lost connection is reported. */
    fun closeBLEConnection() {
        val closing = gatt
        // gatt is cleared before disconnect, so any callback for the closing connection finds a
        // different this.gatt in fail and stays silent.
        gatt = null
        writeCharacteristic = null
        closing?.disconnect()
        closing?.close()
    }

    private fun fail(gatt: BluetoothGatt, errCode: Int, errMsg: String) {
        // The failing connection is closed in every case, even when it is no longer the current
        // one.
        gatt.close()
        if (this.gatt != gatt) return
        this.gatt = null
        writeCharacteristic = null
        connectionStateChange(false, errCode, errMsg)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any other combination, including an ordinary disconnect, goes to fail with the GATT
            // status as the error code, so a status of 8 is reported as code 8.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else {
                fail(gatt, status, "Connection lost, status $status")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // For each service, the first notifying and the first writable characteristic are
            // paired. The first service that has both wins, so the two always come from the same
            // service.
            val characteristics = gatt.services.map { service ->
                service.characteristics.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 } to
                    service.characteristics.firstOrNull {
                        it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    }
            }.firstOrNull { it.first != null && it.second != null }
            // A discovery error and a missing service both report 10005.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristics == null) {
                fail(gatt, 10005, "Meter service not found")
                return
            }
            val notify = characteristics.first!!
            writeCharacteristic = characteristics.second
            // This enables delivery in the local stack. The descriptor write below turns
            // notifications on at the meter, and it is skipped when the characteristic has no such
            // descriptor.
            if (!gatt.setCharacteristicNotification(notify, true)) {
                fail(gatt, 10006, "Notifications refused")
                return
            }
            notify.getDescriptor(CCCD)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(it)
            }
            // If the MTU request cannot be sent, the connection is reported at once; otherwise
            // onMtuChanged reports it.
            if (!gatt.requestMtu(MTU)) connectionStateChange(true, 0, "")
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Reported whatever the status or the settled MTU.
            connectionStateChange(true, 0, "")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // The bytes go out three ways: as text decoded with Kotlin's default UTF-8, as
            // DataTransfor.bytesToHex's text, and unchanged to the byte handler.
            valueChange(String(value), DataTransfor.bytesToHex(value))
            valueChangeBytes(value)
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Older platforms call this form, and it passes the characteristic's current value on
            // so both paths reach the same handlers.
            onCharacteristicChanged(gatt, characteristic, characteristic.value)
        }
    }

    /** Writes hex text as its bytes, or other text as UTF-8; false when no meter is connected. */
    fun writeBLECharacteristicValue(data: String, isHex: Boolean): Boolean {
        val gatt = gatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        // Hex text is read two characters per byte, so "A1FF" gives 0xA1, 0xFF. With an odd length
        // the last character is ignored ("ABC" gives 0xAB), and a non-hex pair throws
        // NumberFormatException.
        characteristic.value = if (isHex) ByteArray(data.length / 2) { data.substring(it * 2, it * 2 + 2).toInt(16).toByte() } else data.toByteArray()
        // The result is the platform's answer on whether the write was started, not a confirmation
        // from the meter.
        return gatt.writeCharacteristic(characteristic)
    }
}
