/*
 * A yes/no dialog with a title and a message. Its texts, listener and single-button mode can be
 * given before or after its views exist. setMsgAndShow stores the values in fields and, once
 * onCreate has bound the widgets, also writes them straight onto those widgets; before that,
 * onCreate reads the fields when the dialog is first shown. Either button calls the optional
 * PeriodListener and then dismisses the dialog, and neither the back key nor an outside touch can
 * close it.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

public class AreaAddWindowNetworkConfig extends Dialog implements View.OnClickListener {
    private Context context;
    private PeriodListener listener;
    private String strTitle = "";
    private String strContent = "";
    private String strCancel = "";
    private String strConfirm = "";
    /**
     * When true, the cancel button is hidden, leaving a single-button notice.
     */
    private boolean isToast = false;
    private Button confirmBtn;//确认键
    private Button cancelBtn;//取消键
    private TextView tvTitle;//标题
    private TextView tvContent;//内容

    public AreaAddWindowNetworkConfig(Context context) {
        super(context);
        this.context = context;
    }

    public AreaAddWindowNetworkConfig(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.window_network_config);

        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // The fields hold "" unless setMsgAndShow ran first, so a dialog shown any other way
        // starts with an empty title and message.
        tvTitle.setText(strTitle);

        tvContent = (TextView) findViewById(R.id.tvContent);
        tvContent.setText(strContent);


        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        if (isToast) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
        }
        // An empty label keeps the layout's default button text; strCancel and strConfirm must be
        // non-null, since equalsIgnoreCase is called on them.
        if (!strCancel.equalsIgnoreCase("")) {
            cancelBtn.setText(strCancel);
        }
        if (!strConfirm.equalsIgnoreCase("")) {
            confirmBtn.setText(strConfirm);
        }
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn://确认按钮的响应事件
                if (null != listener) {
                    listener.refreshListener();//询问框确认按钮，会调用这个方法
                }
                dismiss();//消除对话框
                break;
            case R.id.cancel_btn://取消按钮的响应事件
                if (null != listener) {
                    listener.cancelListener();
                }
                dismiss();
                break;
            default:
                break;
        }
    }


    /**
     * Unlike onCreate, this writes the button labels without checking for "", so once the views
     * exist, passing "" for cancel or confirm leaves that button with no text.
     */
    public void setMsgAndShow(String title, String msg, PeriodListener listener, boolean isToast, String cancel, String confirm) {
        this.strTitle = title;
        this.strContent = msg;
        this.listener = listener;
        this.isToast = isToast;
        this.strCancel = cancel;
        this.strConfirm = confirm;
        if (null != tvTitle) {
            tvTitle.setText(strTitle);
        }
        if (null != tvContent) {
            tvContent.setText(strContent);
        }
        // cancelBtn being non-null means onCreate has run, so confirmBtn is bound as well.
        if (null != cancelBtn) {
            cancelBtn.setText(cancel);
            confirmBtn.setText(confirm);
            if (isToast) {
                cancelBtn.setVisibility(View.GONE);
            } else {
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }
        // On the first call show() runs onCreate, which applies the fields stored above; later
        // calls while the dialog is visible only update the widgets.
        if (!this.isShowing()) {
            show();
        }
    }

    public interface PeriodListener {
        public void refreshListener();

        public void cancelListener();
    }

}
