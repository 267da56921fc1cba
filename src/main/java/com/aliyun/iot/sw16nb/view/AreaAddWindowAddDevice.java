/*
 * Message dialog with a confirm button and, unless isToast, a cancel button. The constructor only
 * stores the text and labels; onCreate, which runs on the first show, binds them to the layout.
 * Each button calls its listener method and then dismisses. The back key and outside touches are
 * turned off, so the user leaves through a button.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

/**
 * Message dialog about an added device, a lost device right or the device itself (as
 * AreaWindowRestartDevice: restart, OTA result). Neither the back key nor an
 * outside touch closes it. When isToast is true, only confirm is shown.
 */
public class AreaAddWindowAddDevice extends Dialog implements View.OnClickListener {

    private Button confirmBtn;
    private Button cancelBtn;

    private PeriodListener listener;

    private TextView tvMsg;
    private String strMsg = "";
    private String strCancel = "";
    private String strConfirm = "";
    private boolean isToast = false;

    /**
     * A non-empty strCancel or strConfirm replaces the layout's button text.
     */
    public AreaAddWindowAddDevice(Context context, int theme, String strMsg, PeriodListener periodListener, boolean isToast, String strCancel, String strConfirm) {
        super(context, theme);
        this.listener = periodListener;
        this.strMsg = strMsg;
        this.isToast = isToast;
        this.strCancel = strCancel;
        this.strConfirm = strConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_add_device);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        tvMsg = (TextView) findViewById(R.id.tvMsg);
        tvMsg.setText(strMsg);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        // With isToast, confirm is the only button left; tapping it still reports refreshListener.
        cancelBtn.setVisibility(isToast ? View.GONE : View.VISIBLE);
        // onCreate calls equals on both labels, so the constructor must get non-null strings; an
        // empty string keeps the layout's own text.
        if (!strCancel.equals("")) {
            cancelBtn.setText(strCancel);
        }
        if (!strConfirm.equals("")) {
            confirmBtn.setText(strConfirm);
        }
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // The listener is optional and is called before dismiss, so it runs while the
                // dialog is still showing; the dialog closes either way.
                if (listener != null) {
                    listener.refreshListener();
                }
                dismiss();
                break;
            case R.id.cancel_btn:
                if (listener != null) {
                    listener.cancelListener();
                }
                dismiss();
                break;
        }
    }

    /**
     * refreshListener answers confirm and cancelListener answers cancel; each is called at most
     * once per tap.
     */
    public interface PeriodListener {
        void refreshListener();

        void cancelListener();
    }
}
