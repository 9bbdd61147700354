/*
 * Shows a focusable popup that scans for Bluetooth devices, lists them with a type icon and a
 * signal-strength icon, and connects to the one the user taps. Scan results from ECBLE callbacks
 * are merged into deviceListData on the UI thread, and a 400 ms loop copies them into
 * deviceListDataShow, the list the adapter actually displays. Tapping a row shows a progress
 * dialog, starts a connection, and reports the outcome through the BluetoothConnectionCallback.
 * Construction requires an AppCompatActivity because the adapter is opened and scanning starts
 * straight from init.
 */
package com.renvonia.mx8.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.renvonia.mx8.BluetoothConnectionCallback
import com.renvonia.mx8.R

class BluetoothPopupWindow(context: Context) : PopupWindow(context) {
    /**
     * Fields are mutable so a repeated scan result for the same id can update name and rssi in
     * place.
     */
    class DeviceInfo(var id: String, var name: String, var mac: String, var rssi: Int)
    /**
     * Master list fed by scan callbacks; it is never bound to the adapter directly.
     */
    private val deviceListData:MutableList<DeviceInfo> = mutableListOf()
    /**
     * Adapter-backed copy, refreshed only by listRefresh or cleared by pull-to-refresh.
     */
    private val deviceListDataShow:MutableList<DeviceInfo> = mutableListOf()
    private lateinit var listViewAdapter: Adapter
    var connectDialog: ProgressDialog? = null
    private var callback: BluetoothConnectionCallback? = null

    fun setBluetoothConnectionCallback(callback: BluetoothConnectionCallback) {
        this@BluetoothPopupWindow.callback = callback
    }
    // 隐藏连接对话框
    fun hideConnectDialog() {
        connectDialog?.dismiss()
    }
    /**
     * The dialog is built once, on the first call, with that call's context, and is reused
     * afterwards; setCancelable(false) means only hideConnectDialog closes it.
     */
    fun showConnectDialog(context: Context) {
        if(connectDialog == null){
            connectDialog = ProgressDialog(context)
            connectDialog!!.setMessage("连接中...")
            connectDialog!!.setCancelable(false)
        }
        connectDialog!!.show()
    }

    init {
        // 加载布局文件
        val contentView = LayoutInflater.from(context).inflate(R.layout.bluetooth_popup, null)
        setContentView(contentView)

        // 设置宽度和高度
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // For example, a 1080x2340 screen gives a 918x1872 popup.
        this.width = (width * 0.85).toInt()
        this.height = (height * 0.8).toInt()
        super.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rounded_background))

        // 设置PopupWindow可获取焦点
        isFocusable = true

        val swipeRefreshLayout = contentView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        val listView = contentView.findViewById<ListView>(R.id.list_view)

        // 初始化适配器并设置给ListView
        listViewAdapter = Adapter(context, R.layout.list_item, deviceListDataShow)
        listView.adapter = listViewAdapter

        // 设置颜色
        swipeRefreshLayout.setColorSchemeColors(0xFF01A4EF.toInt())
        // 设置刷新监听器
        swipeRefreshLayout.setOnRefreshListener {
            // Both lists are cleared, so old devices vanish at once rather than after the next 400
            // ms copy.
            deviceListData.clear()
            deviceListDataShow.clear()
            listViewAdapter.notifyDataSetChanged();
            // Scanning restarts only after the one-second delay, which re-registers the
            // device-found listener before starting discovery again.
            Handler().postDelayed({ // 结束刷新
                swipeRefreshLayout.isRefreshing = false
                startBluetoothDevicesDiscovery(context)
            }, 1000)
        }

        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val item = listView.getItemAtPosition(position) as DeviceInfo
            showConnectDialog(context)
            ECBLE.createBLEConnection(context, item.id)
            // A new state listener is registered on every tap; its work runs only when the context
            // is an Activity, since runOnUiThread is needed to touch the dialog and window.
            ECBLE.onBLEConnectionStateChange { connected, errCode, errMsg ->
                if (context is Activity) {
                    context.runOnUiThread {
                        hideConnectDialog()
                        if(connected){
                            // On success, scanning stops before the callback runs and the popup
                            // closes; on failure the popup stays open so another device can be
                            // tried.
                            ECBLE.stopBluetoothDevicesDiscovery(context)
                            callback?.onConnectionSuccess()
                            this@BluetoothPopupWindow.dismiss()
                        }else{
                            callback?.onConnectionFailure(errCode, errMsg);
                        }
                    }
                }
            }
        }
        // The type check comes after the views are wired, so an unsuitable context still inflates
        // the layout before the exception is thrown.
        if(context is AppCompatActivity) {
            openBluetoothAdapter(context)
            listRefresh()
        }else {
            throw IllegalArgumentException("Context must be an instance of AppCompatActivity")
        }
    }

    private fun listRefresh(){
        Handler().postDelayed({
            // Stops the loop once the hosting activity is gone, so no further ticks are posted.
            if ((contentView.context as Activity).isDestroyed) return@postDelayed
            deviceListDataShow.clear();
            for (item in deviceListData){
                // Each entry is copied, so in-place rssi or name updates in deviceListData reach
                // the screen only on the next tick.
                deviceListDataShow.add(DeviceInfo(item.id, item.name, item.mac, item.rssi))
            }
            listViewAdapter.notifyDataSetChanged()
            // The method reposts itself, so the refresh loop keeps running while the window is
            // dismissed, until the activity that holds it is destroyed.
            listRefresh()
        },400)
    }

    private fun openBluetoothAdapter(context: AppCompatActivity) {
        // The listener is registered before the adapter is opened, so the first state report is
        // not missed.
        ECBLE.onBluetoothAdapterStateChange { available, errCode, errMsg ->
            context.runOnUiThread {
                if (!available) {
                    Toast.makeText(context, "openBluetoothAdapter error, errCode=" + errCode + ", errMsg=" + errMsg, Toast.LENGTH_LONG).show()
                    // 针对错误提供一些建议
                    when (errCode) {
                        10001 -> {
                            // 提醒用户开启手机蓝牙
                            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        }
                        10002 -> {
                            // 提醒用户打开手机的位置信息（定位）
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                        10003 -> {
                            // 提醒用户打开应用的定位权限
                            Toast.makeText(context, "请打开应用的定位权限", Toast.LENGTH_LONG).show()
                        }
                        10004 -> {
                            // 提醒用户打开应用的蓝牙权限，允许应用使用蓝牙连接附近的设备
                            Toast.makeText(context, "请打开应用的蓝牙权限，允许应用使用蓝牙连接附近的设备", Toast.LENGTH_LONG).show()
                        }
                    }
                }else{
                    Log.e("openBluetoothAdapter", "ok")
                    // Scanning starts only when the adapter reports it is available.
                    startBluetoothDevicesDiscovery(context)
                }
            }
        }
        ECBLE.openBluetoothAdapter(context)
    }

    private fun startBluetoothDevicesDiscovery(context: Context) {
        ECBLE.onBluetoothDeviceFound { id, name, mac, rssi ->
            if (context is Activity) {
                context.runOnUiThread {
                    // Devices are matched by id, so one device seen many times stays a single row
                    // whose rssi and name follow the latest result.
                    val deviceInfo = deviceListData.firstOrNull { it.id == id }
                    if (deviceInfo != null) {
                        deviceInfo.rssi = rssi
                        deviceInfo.name = name
                    }else{
                        Log.e("startBluetoothDevicesDiscovery", name)
                        deviceListData.add(DeviceInfo(id, name, mac, rssi))
                        listViewAdapter.notifyDataSetChanged()
                    }
                    // This refreshes the displayed copy, which still changes only when listRefresh
                    // next copies the master list.
                    listViewAdapter.notifyDataSetChanged()
                }
            }
        }
        ECBLE.startBluetoothDevicesDiscovery(context)

    }

    /**
     * The list passed in is the live backing list, so changes to deviceListDataShow followed by
     * notifyDataSetChanged are what the ListView draws.
     */
    class Adapter(context: Context, private val myResource: Int, deviceListData: MutableList<DeviceInfo>) : ArrayAdapter<DeviceInfo>(context, myResource, deviceListData) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val deviceInfo = getItem(position)
            // Recycled rows are reused as they are; every field below is set on each call so no
            // stale values remain.
            if (convertView == null) { // 如果convertView为null，创建新的View
                convertView = LayoutInflater.from(context).inflate(myResource, parent, false)
            }
            // 查找View
            val ivType = convertView!!.findViewById<ImageView>(R.id.iv_type)
            // A null item falls back to an empty name and rssi 0, which shows the generic icon and
            // the strongest signal icon.
            val name = deviceInfo?.name ?: ""
            val rssi = deviceInfo?.rssi ?: 0

            if (name.isEmpty()) {
                ivType.setImageResource(R.drawable.ble)
            } else {
                // The && pairs bind first, so a name matches when it is "@" plus 10 characters, or
                // "BT_" plus 12 characters, 11 or 15 in total.
                if (name.startsWith("@") && name.length == 11 || name.startsWith("BT_") && name.length == 15) {
                    ivType.setImageResource(R.drawable.ecble)
                } else {
                    ivType.setImageResource(R.drawable.ble)
                }
            }

            val ivRssi = convertView.findViewById<ImageView>(R.id.iv_rssi)
            val tvName = convertView.findViewById<TextView>(R.id.tv_name)
            tvName.text = name
            val tvRssi = convertView.findViewById<TextView>(R.id.tv_rssi)
            tvRssi.text = String.format("%d", rssi)
            // The checks run from strongest to weakest and the first match wins, so -41 gives s5,
            // -60 fails -55 but passes -65 and gives s3, and -80 falls through to s1.
            if (rssi >= -41) {
                ivRssi.setImageResource(R.drawable.s5)
            } else if (rssi >= -55) {
                ivRssi.setImageResource(R.drawable.s4)
            } else if (rssi >= -65) {
                ivRssi.setImageResource(R.drawable.s3)
            } else if (rssi >= -75) {
                ivRssi.setImageResource(R.drawable.s2)
            } else {
                ivRssi.setImageResource(R.drawable.s1)
            }
            return convertView
        }
    }


}
