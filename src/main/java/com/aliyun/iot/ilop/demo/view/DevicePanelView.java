package com.aliyun.iot.ilop.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Panel of one device. DevicePanelFrameView.setDeviceInfo places it as the only child of its
 * container; the panel's rows are added to it as children.
 */
public class DevicePanelView extends LinearLayout {

    public DevicePanelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public DevicePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
