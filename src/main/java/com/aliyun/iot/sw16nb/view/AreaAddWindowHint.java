/*
 * Shows a message dialog with a confirm button and an optional cancel button, and reports which
 * one was pressed to a PeriodListener if one is set. When isToast is true the cancel button is
 * hidden, which leaves a single acknowledge button. setMsgAndShow lets one instance be reused: it
 * updates the stored message, listener and flags, refreshes the views if onCreate has built them,
 * and shows the dialog only if it is not already showing. Back presses and taps outside the dialog
 * do not close it.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

public class AreaAddWindowHint extends Dialog implements View.OnClickListener {

    private Context context;

    private Button confirmBtn;
    private Button cancelBtn;

    private PeriodListener listener;

    private TextView areaName;
    private String defaultName = "";
    private String strCancel = "";
    private String strConfirm = "";
    /**
     * When true, the cancel button is hidden, in onCreate as well as in either setMsgAndShow.
     */
    private boolean isToast = false;

    public AreaAddWindowHint(Context context) {
        super(context);
        this.context = context;
    }

    public AreaAddWindowHint(Context context, int theme, PeriodListener periodListener) {
        super(context, theme);
        this.context = context;
        this.listener = periodListener;
    }

    public AreaAddWindowHint(Context context, int theme, String strDefaultName, PeriodListener periodListener, boolean isToast, String strCancel, String strConfirm) {
        super(context, theme);
        this.context = context;
        this.listener = periodListener;
        this.defaultName = strDefaultName;
        this.isToast = isToast;
        this.strCancel = strCancel;
        this.strConfirm = strConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_hint);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        areaName = (TextView) findViewById(R.id.areaName);
        areaName.setText(defaultName);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        if (isToast) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
        }
        // An empty string keeps the button text that comes from the layout.
        if (!strCancel.equalsIgnoreCase("")) {

            cancelBtn.setText(strCancel);
        }
        if (!strConfirm.equalsIgnoreCase("")) {
            confirmBtn.setText(strConfirm);
        }
        // Together with the next line, this means only the two buttons can close the dialog.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // The listener can be null after the one- or two-argument constructor, so a button
                // press then only dismisses.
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

    public interface PeriodListener {
        public abstract void refreshListener();

        public abstract void cancelListener();

    }

    /**
     * Leaves strCancel and strConfirm as they were. If called before the first show, the views are
     * still null, so only the fields change and show triggers onCreate, which applies them.
     */
    public void setMsgAndShow(String defaultName, PeriodListener listener, boolean isToast) {
        this.defaultName = defaultName;
        this.listener = listener;
        this.isToast = isToast;
        if (areaName != null) {
            areaName.setText(this.defaultName);
        }
        if (cancelBtn != null) {
            if (isToast) {
                cancelBtn.setVisibility(View.GONE);
            } else {
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }
        // A call while the dialog is already visible only refreshes its contents.
        if (!isShowing()) {
            this.show();
        }
    }

    /**
     * Unlike onCreate, once the views exist this sets both button texts even when empty, so ""
     * blanks a button here instead of keeping the layout text.
     */
    public void setMsgAndShow(String defaultName, PeriodListener listener, boolean isToast, String strCancel, String strConfirm) {
        this.defaultName = defaultName;
        this.listener = listener;
        this.isToast = isToast;
        this.strCancel = strCancel;
        this.strConfirm = strConfirm;
        if (areaName != null) {
            areaName.setText(this.defaultName);
        }
        // confirmBtn is used without its own check because onCreate assigns both buttons together.
        if (cancelBtn != null) {
            cancelBtn.setText(strCancel);
            confirmBtn.setText(strConfirm);
            if (isToast) {
                cancelBtn.setVisibility(View.GONE);
            } else {
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }
        if (!isShowing()) {
            this.show();
        }
    }
}
