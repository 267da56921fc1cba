/*
 * Holds the in-memory state of one switch device identified by an IoT ID: sixteen button states,
 * each with its own list of timers, plus the control password and version fields. On construction
 * it reads the password from shared preferences, then loads button rows through ButtonInfoDao,
 * inserting sixteen default rows first when none exist. Each timer stores its weekdays as a
 * seven-character string ordered from Sunday down to Monday. getWeekInfo turns that string into a
 * label, and timers sort by minute of day. All display text comes from application string
 * resources.
 */
package com.aliyun.iot.sw16nb.data

import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.sw16nb.dao.ButtonInfoDao
import com.elvitix.hlksw16nb.R

import java.io.Serializable
import java.util.Calendar

/**
 * 设备状态信息
 */
class DeviceStateInfo(strIotID: String) : Serializable {

    /**
     * 开关状态
     */
    open class ButtonState(var iNumber: Int, var strIotID: String, var strBtnName: String) : Serializable {
        companion object {

            //工作模式：普通
            val IWorkModel_PuTong = "11"
            //工作模式：定时
            val IWorkModel_DingShi = "10"
            //工作模式：点动
            val IWorkModel_DianDong = "01"

            //情景联动的序号键
            val strSceneNumberKey = "strSceneNumberKey"
            //情景联动的动作键
            val strSceneActionKey = "strSceneActionKey"
        }

        //是否打开
        var isOpen: Boolean = false
        //工作模式
        var strWorkModel = IWorkModel_PuTong
        //是否选中
        var isSelect = false
        //是否打开情景联动
        var isOpenScene = false
        //是否选中情景联动
        var isSelectScene = false
        //点动时间
        var iDianDongTime: Int = 0
        //定时集合
        var timerDataInfoList = ArrayList<TimerDataInfo>()

        /**
         * 是否已有该序号的定时
         */
        fun isHavedTimerInfoByNumber(iNumber: Int): Boolean {
            // Scans the whole list without stopping early, so the result is true if any timer has
            // this number; an empty list gives false.
            var isHaved = false
            for (item in timerDataInfoList) {
                if (iNumber == item.iNumber) {
                    isHaved = true
                }
            }
            return isHaved
        }
    }

    /**
     * 定时信息
     */
    open class TimerDataInfo(iNumber: Int) : Serializable, Comparable<TimerDataInfo> {

        //是否打开
        var isOpen: Boolean = false
        //序号
        var iNumber = -1
        //小时
        var strHour = "00"
        //分钟
        var strMin = "00"
        //星期，从左到右依次为日、六、五、四、三、二、一
        var strWeekBinary = "0000000"
        //是否启用
        var isEnable = true

        init {
            this.iNumber = iNumber
            initData()
        }

        /**
         * 默认取当前时间和今天
         */
        private fun initData() {
            // New timers start at the device's current hour and minute, zero-padded to two digits.
            val calendar = Calendar.getInstance()
            strHour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
            strMin = String.format("%02d", calendar.get(Calendar.MINUTE))
            //周一为 1，周日为 7
            var iToday = calendar.get(Calendar.DAY_OF_WEEK) - 1
            if (iToday == 0) {
                iToday = 7
            }
            strWeekBinary = ""
            // Counting down from 7 puts Sunday at the first character and Monday at the last; on a
            // Wednesday (3) the result is "0000100".
            for (index in 7 downTo 1) {
                if (index == iToday) {
                    strWeekBinary += "1"
                } else {
                    strWeekBinary += "0"
                }
            }
        }

        fun getTimeInfo(): String {
            return strHour + ":" + strMin
        }

        /**
         * 当天的分钟数
         */
        fun getTimestamp(): Int {
            // Example: "08:30" gives 8*60+30 = 510. toInt throws NumberFormatException if either
            // field is not a decimal number.
            return strHour.toInt() * 60 + strMin.toInt()
        }

        fun getWeekInfo(): String {
            // The three fixed patterns (all days, the five rightmost weekday characters, the two
            // leftmost weekend characters) return a single label before the per-day loop runs.
            if (strWeekBinary == "1111111") {
                return DemoApplication.getInstance().getString(R.string.mei_tian)
            }
            if (strWeekBinary == "0011111") {
                return DemoApplication.getInstance().getString(R.string.gonzuo_ri)
            }
            if (strWeekBinary == "1100000") {
                return DemoApplication.getInstance().getString(R.string.zhou_mo)
            }
            var cVal = ""
            // Walks from the last character (Monday) back to the first (Sunday), so labels come
            // out Monday first, each prefixed with the zhou string and followed by a comma.
            // strWeekBinary must be at least seven characters long, or substring throws.
            for (index in 6 downTo 0) {
                if (strWeekBinary.substring(index, index + 1) == "1") {
                    val strDay = when (index) {
                        0 -> DemoApplication.getInstance().getString(R.string.qi)
                        1 -> DemoApplication.getInstance().getString(R.string.liu)
                        2 -> DemoApplication.getInstance().getString(R.string.wu)
                        3 -> DemoApplication.getInstance().getString(R.string.si)
                        4 -> DemoApplication.getInstance().getString(R.string.san)
                        5 -> DemoApplication.getInstance().getString(R.string.er)
                        6 -> DemoApplication.getInstance().getString(R.string.yi)
                        else -> ""
                    }
                    if (strDay != "") {
                        cVal += DemoApplication.getInstance().getString(R.string.zhou) + strDay + ","
                    }
                }
            }
            // Drops the trailing comma; an all-zero string leaves cVal empty, so an empty string
            // is returned.
            if (cVal != "") {
                cVal = cVal.substring(0, cVal.length - 1)
            }
            return cVal
        }

        override fun compareTo(other: TimerDataInfo): Int {
            // Orders timers by minute of day only, ignoring weekdays, number and enabled state.
            return getTimestamp() - other.getTimestamp()
        }
    }

    companion object {
        /**
         * 控制密码存储键
         */
        const val STR_CTR_PWD_HEX = "STR_CTR_PWD_HEX"

        /**
         * 上次选中的页面
         */
        const val LAST_SELECT_FRAGMENT = "LAST_SELECT_FRAGMENT"
    }

    /**
     * 设备 IoT ID
     */
    var strIotID: String = ""
    //是否保持状态
    var isKeepState = false
    //控制密码
    var strCtrPwdHex = ""
    //主版本号
    var iVersionCode = -1
    //设备类型，22 为 SW16
    var iVersionType = -1
    //次版本号
    var iVersionNormal: Int = 0
    //第三位版本号
    var iVersionSecond: Int = 0
    //版本字符串
    var strVersionHex = ""
    //时间信息
    var strTimeInfo = ""
    //是否定制版本
    var isCustomVer: Boolean = false
    //时间秒数
    var iSecond = -1
    //星期
    var iWeek = -1
    //智能开关状态集合
    var buttonStateList = ArrayList<ButtonState>()
    //id
    var id: Int = -1

    init {
        // The parameter is copied into the property before initData runs, because initData builds
        // its preference key and database query from strIotID.
        this.strIotID = strIotID
        initData()
    }

    private fun initData() {
        // The key is the prefix, an underscore, then the IoT ID, so each device reads its own
        // stored password.
        strCtrPwdHex = DemoApplication.getInstance().getValueBySharedPreferences(STR_CTR_PWD_HEX + "_" + strIotID)
        //初始化智能开关状态
        var daoBtn = ButtonInfoDao(DemoApplication.getInstance())
        buttonStateList.addAll(daoBtn.queryAllDevice(strIotID))
        // When no rows exist for this device, sixteen buttons numbered 0 to 15 and named "1" to
        // "16" are inserted. The list is then reloaded from the database rather than filled from
        // the new objects.
        if (buttonStateList.size == 0) {
            for (index in 0..15) {
                var stateItemInfo = ButtonState(iNumber = index, strIotID = strIotID,
                        strBtnName = (index + 1).toString())
                daoBtn.insertSingleData(stateItemInfo)
            }
            buttonStateList.addAll(daoBtn.queryAllDevice(strIotID))
        }
        // The DAO is closed only after both queries and any inserts have finished.
        daoBtn.closeDb()
    }

    /**
     * 获取所有开关状态
     */
    fun getAllSwitchState(): ArrayList<Boolean> {
        var list = ArrayList<Boolean>()
        // One entry per button, in the order the DAO returned them.
        for (item in buttonStateList) {
            list.add(item.isOpen)
        }
        return list
    }

    /**
     * 设备类型、版本，如 V 1.6.8 / SW16
     */
    fun getVersionInfo(): String {
        // Example: code 1, normal 6, second 8 and type 30 give "V 1.6.8 / Unknow". A custom build
        // appends " / " and the ding_zhi string.
        var cVal = "V "
        cVal += iVersionCode.toString()
        cVal += "."
        cVal += iVersionNormal.toString()
        cVal += "."
        cVal += iVersionSecond.toString()
        cVal += " / "
        if (iVersionType == 22) {
            cVal += "SW16"
        } else {
            cVal += "Unknow"
        }
        if (isCustomVer) {
            cVal += " / " + DemoApplication.getInstance().getString(R.string.ding_zhi)
        }
        return cVal
    }
}
