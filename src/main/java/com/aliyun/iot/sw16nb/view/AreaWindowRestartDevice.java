package com.aliyun.iot.sw16nb.view;

import android.content.Context;

/**
 * Question or notice about the device (restart it, OTA result): the same dialog as
 * AreaAddWindowAddDevice, under the name SetEvenMoreActivity uses.
 */
public class AreaWindowRestartDevice extends AreaAddWindowAddDevice {

    public AreaWindowRestartDevice(Context context, int theme, String strMsg, PeriodListener periodListener, boolean isToast, String strCancel, String strConfirm) {
        super(context, theme, strMsg, periodListener, isToast, strCancel, strConfirm);
    }
}
