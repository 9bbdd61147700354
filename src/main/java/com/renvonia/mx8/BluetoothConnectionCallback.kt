package com.renvonia.mx8

/**
 * 蓝牙连接结果回调接口
 */
interface BluetoothConnectionCallback {
    /**
     * 连接成功回调
     */
    fun onConnectionSuccess()
    
    /**
     * 连接失败回调
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    fun onConnectionFailure(errCode: Int, errMsg: String)
}
