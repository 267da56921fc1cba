/*
 * Serializable data holder for one firmware record's metadata: dates, file details, version id, a
 * new-version flag, remarks and a type id. Every field is a String except file_size, which is an
 * int. The getters and setters read and write the fields directly, with no checks or conversion.
 */
package com.aliyun.iot.sw16nb.dao;

import java.io.Serializable;

/**
 * Firmware information class
 */

public class FirmwareInfo implements Serializable {
    /**
     * Firmware creation time
     */
    private String create_date;
    /**
     * Firmware file name
     */
    private String file_name;
    /**
     * Firmware file path
     */
    private String file_path;
    /**
     * The size of the file
     */
    private int file_size;
    /**
     * Firmware file suffix
     */
    private String file_suffix;
    /**
     * Firmware version
     */
    private String firmware_id;
    /**
     * Whether this is a new firmware version
     */
    private String is_new;
    /**
     * Remarks
     */
    private String remark;
    /**
     * Type id to determine the firmware type
     */
    private String type_id;

    /**
     * Returns null until the matching setter has been called, as do all the String getters.
     */
    public String getCreate_date() {
        return create_date;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    /**
     * Returns 0 if setFile_size was never called, since int fields start at zero.
     */
    public int getFile_size() {
        return file_size;
    }

    public String getFile_suffix() {
        return file_suffix;
    }

    public String getFirmware_id() {
        return firmware_id;
    }

    /**
     * The flag is kept as text, not a boolean, so callers must compare its string value.
     */
    public String getIs_new() {
        return is_new;
    }

    public String getRemark() {
        return remark;
    }

    public String getType_id() {
        return type_id;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    /**
     * Any int is stored as given, including zero or negative values.
     */
    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }

    public void setFile_suffix(String file_suffix) {
        this.file_suffix = file_suffix;
    }

    public void setFirmware_id(String firmware_id) {
        this.firmware_id = firmware_id;
    }

    public void setIs_new(String is_new) {
        this.is_new = is_new;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }


}
