/*
 * Room entity: id is assigned on insert when left at 0, and cmd is the text the command list
 * shows.
 */
package com.aliyun.iot.ilop.demo.page.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * 一条保存的自定义指令（Room表 commandBean）
 */
@Entity
public class commandBean {
    @PrimaryKey(autoGenerate = true)
    public int id;
    /**
     * 指令内容
     */
    public String cmd;
}
