/*
 * Serializable login result pairing an integer type code with an arbitrary payload object.
 */
package com.zalleLia.data

import java.io.Serializable

class WXLoginResultInfo : Serializable {

    companion object {

        const val I_TYPE_ACCOUNT_LOGIN_SUCCESS_OTHER_WX = 0x0001
    }

    var iCode = -1
    var anyInfo: Any? = null

    /**
     * The payload parameter is non-null, although the field can be set to null later.
     */
    constructor(iCode: Int, anyInfo: Any) {
        this.iCode = iCode
        this.anyInfo = anyInfo
    }
}
