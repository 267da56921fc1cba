/*
 * Holds the OTA check that compares a slice of the device's version string with a slice of a
 * firmware file name.
 */
package smartyigeer.util

import com.aliyun.iot.sw16nb.data.DeviceStateInfo

object BaseVolume {

    /**
     * 云端固件是否可用于升级：设备版本（getVersionInfo 的第2到8位，如 "1.6.10"）
     * 与固件文件名的第7到13位不同即可升级，与设置页的升级判断一致。
     * 文件名为空或过短时不可升级。
     */
    fun canOTAUpdate(deviceStateInfo: DeviceStateInfo, fileName: String?): Boolean {
        if (fileName == null || fileName.length < 13) {
            return false
        }
        val strVersionInfo = deviceStateInfo.getVersionInfo()
        // Both length checks guard the fixed substring ranges below from throwing.
        if (strVersionInfo.length < 8) {
            return false
        }
        return strVersionInfo.substring(2, 8) != fileName.substring(7, 13)
    }
}
