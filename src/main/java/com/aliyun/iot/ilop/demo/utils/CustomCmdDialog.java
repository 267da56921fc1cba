package com.aliyun.iot.ilop.demo.utils;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog for a custom command. DataTestActivity only declares a field of this type; commands are
 * entered in CustomCmdActivity.
 */
public class CustomCmdDialog extends Dialog {

    public CustomCmdDialog(Context context, int theme) {
        super(context, theme);
    }
}
