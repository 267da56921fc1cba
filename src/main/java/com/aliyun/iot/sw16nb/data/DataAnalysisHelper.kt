/*
 * Parses hex-string frames reported by devices and keeps one DeviceStateInfo per IotID in an
 * in-memory map. After each frame it posts a DataMessageInfo on EventBus. analysisDataByIotID
 * reads the command byte and either updates the cached entry directly or passes the payload to a
 * private parser. The parsers read fixed-width hex fields, fetch the entry through
 * getDevStateByMac, change its fields and store it back. Every caller reaches the same map through
 * the lazily created instance from getInstance.
 */
package com.aliyun.iot.sw16nb.data

import com.aliyun.iot.sw16nb.util.Utils
import com.zalleLia.data.DataMessageInfo
import org.greenrobot.eventbus.EventBus

/**
 * 数据解析工具类.解析并存储到全局缓存上.解析后会通过EventBus抛出消息通知ui刷新
 *
 */
class DataAnalysisHelper {
    /**
     * 设备状态实体缓存表
     *
     */
    private val deviceStateHashMap = HashMap<String, DeviceStateInfo>()

    /**
     * 根据mac地址获取设备状态实体
     *
     * @param strIotID
     * @return
     */
    fun getDevStateByMac(strIotID: String): DeviceStateInfo {
        // 不存在时直接注册一个
        if (null == deviceStateHashMap[strIotID]) {
            // The entry is created on first lookup, so the !! below cannot fail and any IotID,
            // even an unknown one, gets a blank DeviceStateInfo.
            deviceStateHashMap[strIotID] = DeviceStateInfo(strIotID)
        }
        return deviceStateHashMap[strIotID]!!
    }

    /**
     * 根据mac更新设备状态实体缓存表
     *
     * @param deviceStateInfo
     */
    fun setDevStateByMac(deviceStateInfo: DeviceStateInfo) {
        // This replaces the whole entry, keyed by the object's own strIotID, so state held by the
        // previous object for that device is dropped.
        deviceStateHashMap[deviceStateInfo.strIotID] = deviceStateInfo
    }

    /**
     * 移除设备状态实体缓存表
     */
    fun removeDevBufferByIotID(strIotID: String) {
        //移除缓存表
        deviceStateHashMap.remove(strIotID)
    }


    /**
     * 平台返回数据解析
     *
     * @param strIotID 设备的IotID
     * @param strData  响应数据
     */
    fun analysisDataByIotID(strIotID: String, strData: String) {
        // The entry is fetched before dispatch so that branches such as "14", "27" and "3F" can
        // change it in place; the first frame from a device also registers it here.
        val deviceStateInfo = getDevStateByMac(strIotID)
        // The command is the second byte of the frame, for example "AA0C..." gives "0C"; the first
        // byte (characters 0–1) is not read.
        val strCmd = strData.substring(2, 4)
        // The message is built for every frame, including unknown commands, and is posted after
        // the when block in all cases.
        val dataMessageInfo =
            DataMessageInfo(strCmd, strIotID)
        // Commands not listed, and the empty branches, still reach the post below, so the UI
        // receives a message carrying only the command and the IotID.
        when (strCmd) {
            //同步设备状态
            "0C" -> {
                // The payload starts after the first two bytes and leaves out the last 8 hex
                // characters (four bytes), which are not parsed anywhere here.
                val strContent = strData.substring(4, strData.length - 8)
                analysisDevState(strIotID, strContent)
            }
            //设备响应时间更新
            "0E" -> {
                val strContent = strData.substring(4, strData.length - 8)
                analysisTimeUpdateState(strIotID, strContent)
            }
            //电动回路时间回传
            "14" -> {
                // The button index is the third byte, and the time is the next four bytes read as
                // one hex number; toInt(16) throws NumberFormatException for values above
                // 7FFFFFFF.
                val iBtnIndex = strData.substring(4, 6).toInt(16)
                val iDianDogTime = strData.substring(6, 14).toInt(16)
                dataMessageInfo.iParam = iBtnIndex
                // The index goes straight into buttonStateList, so "0A" selects button 10.
                deviceStateInfo.buttonStateList[iBtnIndex].iDianDongTime = iDianDogTime
            }
            //设备关联自动化状态回传
            "1F" -> {
                val strContent = strData.substring(4, strData.length - 8)
                analysisAutoBtnState(strIotID, strContent)
            }
            //设备本地切换指令上报
            "22" -> {
                // iParam is the button index; strParam is the raw hex of the sixth byte, and
                // characters 6–12 are skipped.
                dataMessageInfo.iParam = strData.substring(4, 6).toInt(16)
                dataMessageInfo.strParam = strData.substring(12, 14)
            }
            //触摸及按钮指示灯亮度回传
            "24" -> {
                dataMessageInfo.iParam = strData.substring(4, 6).toInt(16)
                dataMessageInfo.strParam = strData.substring(12, 14)
            }
            //全按钮模式回传
            "27" -> {
                val strContent = strData.substring(4, strData.length - 8)
                // There is one byte per button for 16 buttons; substring(6) keeps the binary
                // digits from the seventh on, which are the two lowest bits when hexToBinary
                // returns eight digits.
                for (index in 0..15) {
                    val strWorkModel = Utils.hexToBinary(
                        strContent.substring(
                            index * 2,
                            (index + 1) * 2
                        )
                    )
                        .substring(6)
                    deviceStateInfo.buttonStateList[index].strWorkModel = strWorkModel
                }
            }
            //按钮翻转指令回传
            "29" -> {
                // Here strParam is the raw fourth byte (characters 6–8), not the sixth byte as in
                // "22" and "24".
                dataMessageInfo.iParam = strData.substring(4, 6).toInt(16)
                dataMessageInfo.strParam = strData.substring(6, 8)
            }
            //单个按钮状态变化时上传
            "2B" -> {}
            //定时器信息上传
            "2E" -> {
                // iParam is the button index of the timers; the same byte is the first field of
                // strContent, which analysisTimerInfoAll reads again as iSqlId.
                dataMessageInfo.iParam = strData.substring(4, 6).toInt(16)
                val strContent = strData.substring(4, strData.length - 8)
                analysisTimerInfoAll(strIotID, strContent)
            }
            //单个定时器状态变化上传
            "2F" -> {}
            //单个延时上传
            "30" -> {}
            //按钮延时变化上传
            "31" -> {}
            //所有按钮状态上传
            "33" -> {
                val strContent = strData.substring(4, strData.length - 8)
                analysisAllBtnSwitchState(strIotID, strContent)
            }
            //接收上传
            "3C" -> {
                // The whole raw frame is passed on unparsed for the UI to handle.
                dataMessageInfo.strData = strData
            }
            //网络状态信号强度回传
            "3E" -> {
                // The signal strength is a single byte, so it ranges from 0 to 255.
                dataMessageInfo.NBSignal = strData.substring(4, 6)
                    .toInt(16)
            }
            //常开指令回传
            "3F" -> deviceStateInfo.isKeepState =
                strData.substring(4, 6) == "01"

            else -> {}
        }
        //抛出消息通知UI端
        EventBus.getDefault().post(dataMessageInfo)
    }

    /**
     * 解析设备当前状态
     *
     * @param strIotID
     * @param strContent
     */
    private fun analysisDevState(
        strIotID: String,
        strContent: String
    ) {
        // The time block is seven one-byte fields in order: second, minute, hour, day, month,
        // weekday, two-digit year; each hex value is printed in decimal, for example minute byte
        // 0x0E becomes "14".
        val iSecond = strContent.substring(0, 2).toInt(16)
        val strMinus = String.format("%02d", strContent.substring(2, 4).toInt(16))
        val strHour = String.format("%02d", strContent.substring(4, 6).toInt(16))
        val strDay  = String.format("%02d", strContent.substring(6, 8).toInt(16))
        val strMonth  = String.format("%02d", strContent.substring(8, 10).toInt(16))
        val iWeek = strContent.substring(10, 12).toInt(16)
        // "20" is put in front of the year byte, so a byte of 100 or more gives a five-character
        // year.
        val strYear = "20" + String.format("%02d", strContent.substring(12, 14).toInt(16))
        //解析组织数据 yyyy年mm月dd日HH时MM分
        val strTimeInfo = "$strYear/$strMonth/$strDay $strHour:$strMinus"
        //解析硬件版本号
        val strVersionTemp = strContent.substring(14, 20)
        // The version block is characters 14–20: a code byte, a type byte and a third byte where
        // any value other than 1 sets isCustomVer.
        val iVersionCode = strVersionTemp.substring(0, 2).toInt(16)
        val iVersionType = strVersionTemp.substring(2, 4).toInt(16)
        val customVer =
            strVersionTemp.substring(4, 6).toInt(16) != 1
        //解析按钮状态
        val  strModelBinary =
            Utils.hexToBinary(strContent.substring(20, 28))
        //解析按钮开关状态
       val  strOnBinary =
            Utils.hexToBinary(strContent.substring(28, 32))
        //常开指令
        val keepState = strContent.substring(32, 34) == "01"
        //解析版本 正式版
       val iVersionNormal = strContent.substring(34, 36).toInt(16)
        //解析版本 第二版
        val iVersionSecond = strContent.substring(36, 40).toInt(16)
        //更新设备数据
        val deviceStateInfo = getDevStateByMac(strIotID)

        // All fields are written to the cached object itself, so readers holding this same object
        // see the new values at once.
        deviceStateInfo.strTimeInfo = strTimeInfo
        deviceStateInfo.iSecond = iSecond
        deviceStateInfo.iWeek = iWeek
        deviceStateInfo.iVersionCode = iVersionCode
        deviceStateInfo.iVersionType = iVersionType
        deviceStateInfo.isCustomVer = customVer
        deviceStateInfo.iVersionNormal = iVersionNormal
        deviceStateInfo.iVersionSecond = iVersionSecond
        deviceStateInfo.strVersionHex = strVersionTemp
        deviceStateInfo.isKeepState = keepState
        //模式
        for (index in 0..15) {
            // Button i takes binary characters 2i to 2i+2, so button 3 reads characters 6–8.
            deviceStateInfo.buttonStateList[index].strWorkModel =
                strModelBinary.substring(index * 2, (index + 1) * 2)
        }
        //开关状态
        for (index in 0..15) {
            // Only the digit "1" counts as open; any other character leaves the button closed.
            deviceStateInfo.buttonStateList[index].isOpen =
                strOnBinary.substring(index, index + 1) == "1"
        }
        //存入缓存表
        deviceStateHashMap[strIotID] = deviceStateInfo
    }

    /**
     * 解析其他按钮状态中的按钮关联自动化状态
     *
     * @param strIotID
     * @param strContent
     */
    private fun analysisAutoBtnState(strIotID: String, strContent: String) {
        // The layout matches analysisDevState, but the version bytes (characters 14–20) and the
        // bytes after character 32 are skipped, so the version and keep-open fields keep their old
        // values.
        val iSecond: Int = strContent.substring(0, 2).toInt(16)
        val strMinus: String = String.format("%02d", strContent.substring(2, 4).toInt(16))
        val strHour = String.format("%02d", strContent.substring(4, 6).toInt(16))
        val strDay: String =  String.format("%02d", strContent.substring(6, 8).toInt(16))
        val strMonth: String =  String.format("%02d", strContent.substring(8, 10).toInt(16))
        val iWeek: Int = strContent.substring(10, 12).toInt(16)
        val strYear = "20" + String.format("%02d", strContent.substring(12, 14).toInt(16))
        //按钮状态
        val strModelBinary =
            Utils.hexToBinary(strContent.substring(20, 28))
        //按钮开关状态
        val strOnBinary =
            Utils.hexToBinary(strContent.substring(28, 32))
        //解析组织数据 yyyy年mm月dd日HH时MM分
        val strTimeInfo = "$strYear/$strMonth/$strDay $strHour:$strMinus"
        //更新设备数据
        val deviceStateInfo = getDevStateByMac(strIotID)
        deviceStateInfo.strTimeInfo = strTimeInfo
        deviceStateInfo.iSecond = iSecond
        deviceStateInfo.iWeek = iWeek
        //按钮模式 从按键1开始
        for (index in 0..15) {
            deviceStateInfo.buttonStateList[index].strWorkModel =
                strModelBinary.substring(index * 2, (index + 1) * 2)
        }
        //按钮状态
        for (index in 0..15) {
            deviceStateInfo.buttonStateList[index].isOpen =
                strOnBinary.substring(index, index + 1) == "1"
        }
        //存入缓存表
        deviceStateHashMap[strIotID] = deviceStateInfo
    }

    /**
     * 解析时间数据
     *
     * @param strIotID
     * @param strContent
     */
    private fun analysisTimeUpdateState(strIotID: String, strContent: String) {
        // Only the clock fields change here; button modes and switch states stay as they were.
        val iSecond: Int = strContent.substring(0, 2).toInt(16)
        val strMinus = String.format("%02d", strContent.substring(2, 4).toInt(16))
        val strHour = String.format("%02d", strContent.substring(4, 6).toInt(16))
        val strDay = String.format("%02d", strContent.substring(6, 8).toInt(16))
        val strMonth = String.format("%02d", strContent.substring(8, 10).toInt(16))
        val iWeek: Int = strContent.substring(10, 12).toInt(16)
        val strYear = "20" + String.format("%02d", strContent.substring(12, 14).toInt(16))
        //解析组织数据 yyyy年mm月dd日HH时MM分
        val strTimeInfo = "$strYear/$strMonth/$strDay $strHour:$strMinus"

        //更新设备数据
        val deviceStateInfo = getDevStateByMac(strIotID)
        deviceStateInfo.strTimeInfo = strTimeInfo
        deviceStateInfo.iSecond = iSecond
        deviceStateInfo.iWeek = iWeek
        deviceStateHashMap[strIotID] = deviceStateInfo
    }

    /**
     * 解析所有按钮开关状态
     *
     * @param strIotID
     * @param strContent
     */
    private fun analysisAllBtnSwitchState(strIotID: String, strContent: String) {
        // There is one byte per button, and only exactly "01" means on, so "FF" or "02" reads as
        // off.
        val deviceStateInfo = getDevStateByMac(strIotID)
        //全部16路按钮状态
        for (index in 0..15) {
            //读取开关状态
            val strState: String = strContent.substring(index * 2, (index + 1) * 2)
            deviceStateInfo.buttonStateList[index].isOpen = (strState == "01")
        }
    }

    /**
     * 所有定时器数据
     *
     * @param strIotID
     * @param strContent
     */
    private fun analysisTimerInfoAll(strIotID: String, strContent: String) {
        var iSqlId = 0
        // The first byte is the button index whose timer list is replaced below.
        iSqlId = strContent.substring(0, 2).toInt(16)
        // The rest holds five 8-character timer slots: hour, minute, enable/weekday byte, action
        // byte.
        var strTemp = strContent.substring(2)
        var strHour: String = ""
        var strMin: String = ""
        var strNTimerTimer = ""
        var iOpen = 0
        //时间集合
        val timerDataInfoList: MutableList<DeviceStateInfo.TimerDataInfo> =
            ArrayList<DeviceStateInfo.TimerDataInfo>()
        for (pos in 0..4) {
            //拿到一组数据
            val strTimerTemp: String = strTemp.substring(pos * 8, (pos + 1) * 8)
            // All-zero or all-F slots count as unset and are skipped, but pos still advances, so
            // each timer keeps its slot number, for example slot 2 stays 2 even when slots 0 and 1
            // are empty.
            if ("00000000" == strTimerTemp || "FFFFFFFF" == strTimerTemp) {
                continue
            }
            //拿到时间和周期数据
            strHour = String.format("%02d", strTimerTemp.substring(0, 2).toInt(16))
            strMin = String.format("%02d", strTimerTemp.substring(2, 4).toInt(16))
            //获取周期的二进制,首位为启用标志
            strNTimerTimer =
                Utils.hexToBinary(strTimerTemp.substring(4, 6))
            // The top bit is the enable flag and the remaining seven bits are the weekday mask,
            // for example "81" gives "10000001": enabled with mask "0000001".
            val isEnable = strNTimerTimer.substring(0, 1) == "1"
            strNTimerTimer = strNTimerTimer.substring(1)
            // Only an action byte of exactly 1 sets isOpen to true.
            iOpen = strTimerTemp.substring(6, 8).toInt(16)
            val timerDataInfo = DeviceStateInfo.TimerDataInfo(pos)
            timerDataInfo.isEnable = isEnable
            timerDataInfo.strHour = strHour
            timerDataInfo.strMin = strMin
            timerDataInfo.strWeekBinary = strNTimerTimer
            timerDataInfo.isOpen = iOpen == 1
            timerDataInfoList.add(timerDataInfo)
        }
        //更新数据
        val deviceStateInfo = getDevStateByMac(strIotID)
        // The list is cleared before the new timers are added, so slots that came in empty are
        // removed, and a frame whose five slots are all empty leaves the list empty.
        deviceStateInfo.buttonStateList[iSqlId].timerDataInfoList.clear()
        deviceStateInfo.buttonStateList[iSqlId].timerDataInfoList.addAll(
            timerDataInfoList
        )
        //存入缓存表
        deviceStateHashMap[strIotID] = deviceStateInfo
    }


    /**
     * This holds the single shared helper, created the first time getInstance is called.
     */
    companion object {
        private var dataAnalysisHelper: DataAnalysisHelper? = null

        /**
         * 获取设备缓存管理
         *
         * @return
         */
        fun getInstance(): DataAnalysisHelper {
                // The check and the creation are not synchronized.
                if (null == dataAnalysisHelper) {
                    dataAnalysisHelper = DataAnalysisHelper()
                }
                return dataAnalysisHelper!!
            }
    }
}
