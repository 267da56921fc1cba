/*
 * Shows a dialog that cannot be cancelled, holding a progress bar and a title that reports
 * progress. The views are bound in onCreate, which runs when the dialog is first created or shown.
 * Because of this, initialize and changeUI must only be called after that point. Call initialize
 * to reset to zero, then call changeUI for each new percentage.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

/**
 * Has no buttons of its own, so callers must dismiss it themselves.
 */
public class AreaOTAProgressWindow extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView tvTitle;
    private ProgressBar pbLuminance;

    public AreaOTAProgressWindow(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.window_ota_progress);
        pbLuminance = (ProgressBar) findViewById(R.id.pbLuminance);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.setCancelable(false);// 设置按键无反应
        this.setCanceledOnTouchOutside(false);// 设置界面外无反应
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The value pro drives both the bar and the title text, so 45 sets the bar to 45 and shows the
     * OTA_shenji text followed by "(45%)".
     */
    public void changeUI(int pro){
        pbLuminance.setProgress(pro);
        tvTitle.setText(context.getString(R.string.OTA_shenji)+"("+pro+"%)");
    }

    public void initialize(){
        pbLuminance.setProgress(0);
        tvTitle.setText(context.getString(R.string.OTA_xiazai));
    }

}
