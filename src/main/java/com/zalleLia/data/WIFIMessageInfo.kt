/*
 * Mutable Wi-Fi or Netty event message identified by an integer code, -1 by default or one of the
 * companion constants, with generic payload fields whose meaning depends on that code.
 */
package com.zalleLia.data

class WIFIMessageInfo {

    var iCode = -1

    /**
     * 绑定设备的IotID
     */
    var strIotID: String = ""

    var iParam = -1

    var blParam: Boolean = false
    var strParam: String = ""
    var byteArray: ByteArray? = null
    var objects: Any? = null

    /**
     * Event codes; each constant has a distinct value, so a receiver can branch on iCode.
     */
    companion object {
        const val i_WIFI_CONNECT_STATE = 0xF000
        const val i_WIFI_BIND_STATE = 0xF200
        const val i_WIFI_RECEIVE_DATA = 0xF100
        const val i_NETTY_CONNECT_STATE = 0xFF10
        const val i_WIFI_SEND_DATA_RESULT = 0xF300
    }

    constructor(iCode: Int) {
        this.iCode = iCode
    }

    constructor(iCode: Int, strIotID: String) {
        this.iCode = iCode
        this.strIotID = strIotID
    }
}
