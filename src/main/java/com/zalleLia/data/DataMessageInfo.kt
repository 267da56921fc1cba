/*
 * Mutable message holder keyed by a string code, with an optional device IotID and generic int,
 * boolean, string, byte and object payload fields for the receiver to read.
 */
package com.zalleLia.data

class DataMessageInfo {

    var strCode: String = ""

    /**
     * 绑定设备的IotID
     */
    var strIotID: String = ""

    /**
     * 设备信号
     */
    var NBSignal: Int = 99

    var iParam = -1

    var blParam: Boolean = false
    var strParam: String = ""
    var strData: String = ""
    var byteArray: ByteArray? = null

    var objects: Any? = null

    constructor(strCode: String) {
        this.strCode = strCode
    }

    constructor(strCode: String, strIotID: String) {
        this.strCode = strCode
        this.strIotID = strIotID
    }
}
