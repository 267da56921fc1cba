package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.iot.sw16nb.loginInfo.ServerInfoActivity;
import com.elvitix.hlksw16nb.R;

/**
 * First privacy-policy dialog on the first launch. It shows the policy summary with a link to the
 * full terms, and reports agree (refreshListener) or disagree (cancelListener).
 * AreaAddWindowPermissionSecond takes the same PeriodListener.
 */
public class AreaAddWindowPermission extends Dialog implements View.OnClickListener {
    private Context context;
    private PeriodListener listener;
    private String title;
    private String strCancel = "";
    private String strConfirm = "";
    private boolean isToast = false;
    private Button confirmBtn;//确认键
    private Button cancelBtn;//取消键
    private TextView titleTv;//标题

    public interface PeriodListener {
        public void refreshListener();

        public void cancelListener();
    }

    /**
     * Every value stored here is read in onCreate, which runs when the dialog is first shown.
     * defaultName is not shown: the body is the fixed policy text of the layout.
     */
    public AreaAddWindowPermission(Context context, int theme, String title, PeriodListener listener, String defaultName, boolean isToast, String cancel, String confirm) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.isToast = isToast;
        this.strCancel = cancel;
        this.strConfirm = confirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.window_area_permission);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        titleTv = (TextView) findViewById(R.id.dialog_title);
        titleTv.setText(title);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        findViewById(R.id.tvPrivacy).setOnClickListener(this);
        if (isToast) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
        }
        // An empty label keeps the layout's button text.
        if (!strCancel.equals("")) {
            cancelBtn.setText(strCancel);
        }
        if (!strConfirm.equals("")) {
            confirmBtn.setText(strConfirm);
        }
        // Back press and outside taps are blocked, so the dialog closes through a button.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                if (null != listener) {
                    listener.refreshListener();
                }
                dismiss();
                break;
            case R.id.cancel_btn:
                if (null != listener) {
                    listener.cancelListener();
                }
                dismiss();
                break;
            // The terms page opens above the dialog, which stays open for the answer.
            case R.id.tvPrivacy:
                Intent intent = new Intent();
                intent.setClass(context, ServerInfoActivity.class);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }
}
