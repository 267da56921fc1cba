/*
 * Serializable record of one NB device, built either from an id and sort number or from an IMEI;
 * fields not set by the constructor keep -1 or an empty string.
 */
package com.aliyun.iot.sw16nb.data

import java.io.Serializable

/**
 * NB设备信息
 */
class NBDeviceInfo : Serializable {

    //IMEI
    var strIMEI = ""
    //名字
    var strName = ""
    //状态
    var iState = -1
    //当前位置
    var iNowPosition = -1
    //id
    var id = -1
    //排序号
    var sortNum = -1

    constructor(id: Int, sortNum: Int) {
        this.id = id
        this.sortNum = sortNum
    }

    constructor(strImei: String) {
        this.strIMEI = strImei
    }

    fun getNameInfo(): String {
        // An empty name falls back to the fixed "HLK-SW16NB" label; a stored name is returned
        // unchanged.
        return if (strName == "") {
            "HLK-SW16NB"
        } else {
            strName
        }
    }

    fun getiNowPosition(): Int {
        return iNowPosition
    }

    fun setiNowPosition(iNowPosition: Int) {
        this.iNowPosition = iNowPosition
    }
}
