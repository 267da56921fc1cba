/*
 * Builds the outgoing command frames for the device as uppercase hex strings. Every builder
 * follows the same steps. It encodes its arguments as hex bytes, pads them with "00" to a fixed
 * 22-byte body, and checksums that body with CreateCmdType.makeChecksum. It then wraps the result
 * as head, type code, body, password, checksum and end. Except for the password check, every
 * builder reads the stored control password from DataAnalysisHelper's state for the given iotID,
 * so that state must already exist for the device before any command is built.
 */
package com.aliyun.iot.sw16nb.data

import com.aliyun.iot.sw16nb.util.Utils
import java.util.Calendar

class CreateCmdHelper {

    companion object {
        /**
         * Builds a body of 22 zero bytes with no data fields. The old password comes from the
         * caller, not from stored state, so this frame can be built before any password is known.
         */
        fun getCmdCheckPwdByPwd(strOldPwdHex: String, iotID: String): String {
            var strCmd = ""
            for ( i in 0 until CreateCmdType.CMD_MAX_LENGTH - 4 - 2) {
                strCmd += "00"
            }

            // The checksum covers only the zero body, so it is always "00". The type code and the
            // password are never summed.
            var strCmdSend = CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_CHECK_PWD_SEND_RESPONSE + strCmd + strOldPwdHex + CreateCmdType.makeChecksum(strCmd) + CreateCmdType.CMD_TYPE_END_SEND

            return strCmdSend
        }

        /**
         * Sends the caller's own type code. The only payload is an optional one-byte number.
         */
        fun getCmdQueryDataByTypeNumber( strType: String, iNumber: Int, iotID: String): String {
            var strCmd = ""
            // A negative iNumber adds no byte, so the body is 22 zero bytes. Values above 255
            // format as more than two hex digits and push the fields after them out of place.
            if (iNumber >= 0) {
                strCmd += String.format("%02X", iNumber)
            }

            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            // The padding makes payload plus padding always total CMD_MAX_LENGTH - 6 = 22 bytes
            // (44 hex characters). For example, a 1-byte payload gets 21 zero bytes. If the
            // payload ever exceeds 22 bytes, the range is empty and no padding is added.
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            // Padding zeros add nothing to the checksum, so the sum depends only on the real
            // payload bytes.
            return CreateCmdType.CMD_TYPE_HEAD_SEND + strType + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        //设置控制密码
        fun getCmdSetCtrPwd(strNewPwd: String, iotID: String): String {
            var strCmd = ""
            // strNewPwd must be at least four decimal digits. Each digit pair becomes one byte:
            // "1234" gives 12 → "0C" and 34 → "22", so the payload is "0C22". Non-digits throw
            // NumberFormatException, and fewer than four characters throw
            // StringIndexOutOfBoundsException.
            strCmd += String.format("%02X", strNewPwd.substring( 0, 2).toInt())
            strCmd += String.format("%02X", strNewPwd.substring( 2, 4).toInt())

            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            // The frame carries the currently stored password, not the new one from strNewPwd.
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_PWD_SEND + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        //设置时间
        fun getCmdSetNowTime( iotID: String): String {
            // Reads the device-local current time from the default Calendar at the moment of the
            // call.
            val calendar = Calendar.getInstance()
            val dayOfWeek = calendar.firstDayOfWeek
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so one is added to get 1–12.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)
            // Subtracting one maps Sunday to 0 through Saturday to 6.
            val week = calendar.get(Calendar.DAY_OF_WEEK) - 1 // 星期日 它 为第一天

            var strCmd = ""
            // The byte order is second, minute, hour, day, month, weekday, year. That makes 7
            // bytes, so the padding adds 15. For example, 14:05:09 starts the payload with
            // "09050E".
            strCmd += String.format("%02X", second)
            strCmd += String.format("%02X", minute)
            strCmd += String.format("%02X", hour)
            strCmd += String.format("%02X", day)
            strCmd += String.format("%02X", month)
            strCmd += String.format("%02X", week)
            // The year is sent as a one-byte offset from 2000.
            strCmd += String.format("%02X", year - 2000)
            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_TIME_SEND + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        ////  32 控制所有开关，每个开关一个字节：01 开，02 关
        fun getCmdCtrBtnSwitchAll( switchList: ArrayList<Boolean>, iNumber: Int, iotID: String): String {
            var strCmd = ""
            for (value in switchList) {
                // For example, [true, false, true] gives "010201", then 19 padding bytes. The
                // checksum is 01 + 02 + 01 = "04".
                strCmd += if (value) "01" else "02"
            }
            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_CTR_BTN_SWITCH_ALL + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        ////  0F 控制单独动作
        fun getCmdCtrBtnSwitchOnly(isOpen: Boolean, iNumber: Int, iotID: String): String {
            var strCmd = ""
            strCmd += String.format("%02X", iNumber)
            strCmd += if (isOpen) "01" else "02"
            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_CTR_BTN_SWITCH_ONLY + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        ////  26 设置模式
        /**
         * strWorkModel： 二进制字符串，前面补 000000 后转换为十六进制。
         */
        fun getCmdSetBtnModel( strWorkModel: String, iNumber: Int, iotID: String): String {
            var strCmd = ""

            strCmd += String.format("%02X", iNumber)

            // The padding below is computed from however many hex characters this conversion
            // returns.
            strCmd += Utils.binaryString2hexString("000000$strWorkModel")

            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_WORKMODEL_SEND + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        ////  13 设置电动配置按键时间
        fun getCmdSetDianDongTime( iTime: Int, iNumber: Int, iotID: String): String {
            var strCmd = ""
            strCmd += String.format("%02X", iNumber)
            // The time is four bytes, most significant first. For example, 300 gives "0000012C",
            // so the payload is 5 bytes and the padding is 17. A negative Int is formatted as its
            // two's-complement value, e.g. -1 → "FFFFFFFF".
            strCmd += String.format("%08X", iTime)

            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_DIANDONG_TIME_SEND + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        ////  21 设置定时开 , 23 设置定时关
        fun getCmdSetTimerInfo( timerDataInfo: DeviceStateInfo.TimerDataInfo, iNumber: Int, iotID: String): String {
            // The payload is five bytes: the button number, hour, minute, the enable/weekday flag
            // byte, and the timer's own number.
            var strCmd = ""
            strCmd += String.format("%02X", iNumber)
            // strHour and strMin are decimal text. For example, "23" becomes 0x17. A non-numeric
            // value throws NumberFormatException.
            strCmd += String.format("%02X", timerDataInfo.strHour.toInt())
            strCmd += String.format("%02X", timerDataInfo.strMin.toInt())
            // The enable bit is the high bit. For example, enabled with week bits "0000011" gives
            // binary 10000011.
            strCmd += Utils.binaryString2hexString((if (timerDataInfo.isEnable) "1" else "0") + timerDataInfo.strWeekBinary);// 1bit enable,  7bit week
            strCmd += String.format("%02X", timerDataInfo.iNumber)
            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)

            // 根据是 开 还是 关 返回不同的指令。
            val strCtrPwd = DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex
            // Only the type code differs between open and close timers. The body and checksum are
            // identical for both.
            if (timerDataInfo.isOpen){
                return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_DINGSHI_OPEN_SEND + strCmd + strCtrPwd + sum + CreateCmdType.CMD_TYPE_END_SEND
            } else {
                return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_DINGSHI_CLOSE_SEND + strCmd + strCtrPwd + sum + CreateCmdType.CMD_TYPE_END_SEND
            }
        }

        ////  28 删除定时
        fun getCmdDeleteTimer( iTimerID: Int, iNumber: Int, iotID: String): String {
            var strCmd = ""
            strCmd += String.format("%02X", iNumber)
            // Two bytes: the button number, then the id of the timer to remove.
            strCmd += String.format("%02X", iTimerID)
            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_DINGSHI_DELETE_SEND + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }

        ////  3F 设置复位是否保持原来状态
        fun getCmdCtrResetKeepState( isKeep: Boolean, iotID: String): String {
            var strCmd = ""
            // The single flag byte is 01 to keep state and 00 otherwise. A false value therefore
            // gives an all-zero body and checksum "00".
            strCmd += if (isKeep) "01" else "00"

            //减4是减去头CC 和 尾DD  ，
            //减2是减去 checksum的两个字节，
            val iPaddingLength = CreateCmdType.CMD_MAX_LENGTH - strCmd.length / 2 - 4 - 2
            for ( i in 0 until iPaddingLength) {
                strCmd += "00"
            }
            val sum = CreateCmdType.makeChecksum( strCmd)
            // Like every other builder except the password check, this frame carries the stored
            // control password for iotID.
            return CreateCmdType.CMD_TYPE_HEAD_SEND + CreateCmdType.CMD_TYPE_SET_RESET_KEEP_STATE + strCmd + DataAnalysisHelper.getInstance().getDevStateByMac(iotID).strCtrPwdHex + sum + CreateCmdType.CMD_TYPE_END_SEND
        }
    }
}
