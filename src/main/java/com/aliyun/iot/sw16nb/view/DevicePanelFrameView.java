/*
 * Hosts one DevicePanelView inside an inflated frame layout. Each constructor inflates
 * device_panel_frame into this LinearLayout and looks up its container, which setDeviceInfo then
 * empties and refills.
 */
package com.aliyun.iot.sw16nb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aliyun.iot.ilop.demo.view.DevicePanelView;
import com.elvitix.hlksw16nb.R;

public class DevicePanelFrameView extends LinearLayout{
    private Context context;
    private ViewGroup recyclerView;
    private DevicePanelView devicePanelView;

    public DevicePanelFrameView(Context context) {
        super(context);
        // Passing true attaches the inflated root under this LinearLayout, so initView can find
        // the container by id right after.
        LayoutInflater.from(context).inflate(R.layout.device_panel_frame, this, true);
        this.context = context;
        initView();
    }

    public DevicePanelFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.device_panel_frame, this, true);
        this.context = context;
        initView();
    }

    public DevicePanelFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.device_panel_frame, this, true);
        this.context = context;
        initView();
    }

    private void initView(){
        // Looked up once per construction; setDeviceInfo relies on it being non-null.
        recyclerView = (ViewGroup)findViewById(R.id.recyclerView);
    }

    /**
     * Replaces any previous panel with the given one. The panel is added as the direct child of the
     * layout's container.
     */
    public void setDeviceInfo(DevicePanelView devicePanelView){
        this.devicePanelView = devicePanelView;
        recyclerView.removeAllViews();
        recyclerView.addView(this.devicePanelView);
    }
}
