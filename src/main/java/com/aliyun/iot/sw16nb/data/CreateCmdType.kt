/*
 * Holds the frame markers, the one-byte type codes and the frame size that CreateCmdHelper
 * assembles into outgoing commands. It also holds the checksum routine those builders share.
 * Outgoing frames use the AA/BB markers and response frames use CC/DD. Each type code is a
 * two-character uppercase hex string placed directly after the head marker.
 */
package com.aliyun.iot.sw16nb.data

class CreateCmdType{

    companion object {
        /**
         * Outgoing frames start with AA and end with BB. Incoming responses are framed by CC and
         * DD instead.
         */
        const val CMD_TYPE_HEAD_SEND = "AA"
        const val CMD_TYPE_HEAD_RESPONSE = "CC"
        const val CMD_TYPE_END_SEND = "BB"
        const val CMD_TYPE_END_RESPONSE = "DD"

        /**
         * Unlike the other constants, these are plain text rather than two-digit hex codes, so
         * they cannot appear as a frame type byte.
         */
        const val CMD_UPDATE_BTN_NAME = "CMD_UPDATE_BTN_NAME"
        const val CMD_UPDATE_SCENE_ALL = "CMD_UPDATE_SCENE_ALL"

        /**
         * This value is in bytes, not hex characters. The builders subtract the payload length and
         * 6 from it to get the padding, which fixes payload plus padding at 22 bytes.
         */
        const val CMD_MAX_LENGTH = 28

        const val CMD_TYPE_QUERY_RUN_STATE_SEND = "1E"

        // 3E 查询信号质量
        const val CMD_TYPE_QUERY_NB_SIGNAL = "3E"
        //  3D 控制开发板复位
        const val CMD_TYPE_CTR_DEVICE_RESTART = "3D"

        //0A  控制所有灯的灯光状态
        const val CMD_TYPE_All_OPEN_SEND = "0A"
        //  0B 控制关
        const val CMD_TYPE_All_CLOSE_SEND = "0B"

        ////  2D 查询所有定时信息
        const val CMD_TYPE_QUERY_DINGSHI_INFO_SEND = "2D"
        const val CMD_TYPE_QUERY_DINGSHI_INFO_RESPONSE = "2E"

        //29 定时删除 响应
        const val CMD_TYPE_SET_DINGSHI_DELETE_RESPONSE = "29"
        //24 定时关设置响应
        const val CMD_TYPE_SET_DINGSHI_CLOSE_RESPONSE = "24"
        //22 定时设置时间响应
        const val CMD_TYPE_SET_DINGSHI_OPEN_RESPONSE = "22"
        //14 设置电动时间响应
        const val CMD_TYPE_SET_DIANDONG_TIME_RESPONSE = "14"


        //  15 查询电机配置时间
        const val CMD_TYPE_QUERY_DIANDONG_TIME_SEND = "15"


        ////  32 控制所有开关
        const val CMD_TYPE_CTR_BTN_SWITCH_ALL = "32"
        const val CMD_TYPE_CTR_BTN_SWITCH_ALL_RESPONSE = "33"
        const val CMD_TYPE_CTR_BTN_SWITCH_ONLY = "0F"
        const val CMD_TYPE_CTR_BTN_SWITCH_ONLY_RESPONSE = "10"
        //  21 开定时
        const val CMD_TYPE_SET_DINGSHI_OPEN_SEND = "21"
        //  23 关定时
        const val CMD_TYPE_SET_DINGSHI_CLOSE_SEND = "23"
        //  28 删除定时
        const val CMD_TYPE_SET_DINGSHI_DELETE_SEND = "28"
        //  26 设置按键模式
        const val CMD_TYPE_SET_WORKMODEL_SEND = "26"
        //  27 设置按键模式保存 回复
        const val CMD_TYPE_SET_WORKMODEL_RESPONSE = "27"

        /**
         * These values come from the device as response type codes. No builder here sends them.
         */
        const val CMD_TYPE_CHECK_ERROR = "30"
        //2F 设置失败
        const val CMD_TYPE_PWD_ERROR = "2F"
        //31 校验密码
        const val CMD_TYPE_CHECK_PWD_SEND_RESPONSE = "31"

        //2A 重设密码
        const val CMD_TYPE_SET_PWD_SEND = "2A"
        //2B 响应
        const val CMD_TYPE_SET_PWD_RESPONSE = "2B"

        //12 查询时间
        const val CMD_TYPE_QUERY_TIME_SEND = "12"
        //13 设置电机时间
        const val CMD_TYPE_SET_DIANDONG_TIME_SEND = "13"
        //  3F 复位保持原来状态
        const val CMD_TYPE_SET_RESET_KEEP_STATE = "3F"

        //0D 设置时间
        const val CMD_TYPE_SET_TIME_SEND = "0D"
        //0E 查询时间回复
        const val CMD_TYPE_TIME_RESPONSE = "0E"
        //0C 灯状态返回
        const val CMD_TYPE_QUERY_RUN_STATE_RESPONSE = "0C"



        //  1A 查询模式
        const val CMD_TYPE_QUERY_WORKMODEL_SEND = "1A"

        //3C OTA升级进度返回
        const val CMD_OTA_UPGRADE_PROGRESS = "3C"

        //  1F 设备灯状态自动推送
        const val CMD_TYPE_AUTO_PUSH_STATE = "1F"



        /**
         * Sums the data as hex byte pairs and keeps the low byte. The result is two lowercase hex
         * digits, unlike the uppercase digits produced by String.format("%02X"). For example,
         * "0C22" sums to 0x2E and returns "2e".
         */
        @JvmStatic
        fun makeChecksum(data: String): String{

            // With empty data there is no checksum at all, so a frame built from it would have no
            // checksum characters.
            if ("" == data) {
                return ""
            }
            var checksum = 0
            var index = 0
            while (index < data.length) {
                // The data must have an even length. An odd final character makes substring throw
                // StringIndexOutOfBoundsException.
                val s = data.substring(index, index + 2)
                println(s)
                checksum += Integer.parseInt(s, 16)
                index += 2
            }

            // Only the low byte survives. For example, "FF02" sums to 257, and 257 % 256 = 1,
            // which gives "1".
            var ret = Integer.toHexString(checksum % 256) //这里采用16进制，0x100表示256

            // A single digit gets a leading zero, so "1" becomes "01".
            if (ret.length < 2) {
                ret = "0" + ret
            }

            return ret
        }
    }

}
