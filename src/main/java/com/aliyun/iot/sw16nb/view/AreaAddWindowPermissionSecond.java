/*
 * A consent dialog with a title, confirm and cancel buttons and a privacy link. Texts and the
 * listener arrive through the eight-argument constructor or one of the two setMsgAndShow
 * overloads, and onCreate applies whatever is stored when the dialog is first shown. The callbacks
 * use AreaAddWindowPermission.PeriodListener rather than the interface nested here. Confirm and
 * cancel each call the listener, if one is set, and then dismiss; the privacy link opens
 * ServerInfoActivity and leaves the dialog open. Neither the back key nor an outside touch closes
 * it.
 */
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

public class AreaAddWindowPermissionSecond extends Dialog implements View.OnClickListener {
    private Context context;
    private AreaAddWindowPermission.PeriodListener listener;
    private String defaultName = "";
    /**
     * Unlike the other strings, title starts as null, so the first two constructors leave it null
     * unless setMsgAndShow supplies one before showing.
     */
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
     * Only the context is stored here, so the dialog has no listener, and the "" labels make
     * onCreate keep the layout's default button texts.
     */
    public AreaAddWindowPermissionSecond(Context context) {
        super(context);
        this.context = context;
    }

    public AreaAddWindowPermissionSecond(Context context, int theme, AreaAddWindowPermission.PeriodListener listener) {
        super(context, theme);
        this.context = context;
        this.listener = listener;

    }

    /**
     * This is the only constructor that sets the button labels and the single-button flag before
     * onCreate runs.
     */
    public AreaAddWindowPermissionSecond(Context context, int theme, String title, AreaAddWindowPermission.PeriodListener listener, String defaultName, boolean isToast, String cancel, String confirm) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.defaultName = defaultName;
        this.title = title;
        this.isToast = isToast;
        this.strCancel = cancel;
        this.strConfirm = confirm;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.window_area_permission_second);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        titleTv = (TextView) findViewById(R.id.dialog_title);
        titleTv.setText(title);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        // The privacy text view shares this onClick with the two buttons.
        findViewById(R.id.tvPrivacy).setOnClickListener(this);
        if(isToast){
            cancelBtn.setVisibility(View.GONE);
        }else{
            cancelBtn.setVisibility(View.VISIBLE);
        }
        // "" means the layout label is kept; the strings must be non-null because equalsIgnoreCase
        // is called on them.
        if(!strCancel.equalsIgnoreCase("")){
            cancelBtn.setText(strCancel);
        }
        if(!strConfirm.equalsIgnoreCase("")){
            confirmBtn.setText(strConfirm);
        }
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
            // The activity is started from the context stored by the constructor, and the dialog
            // is not dismissed, so the user returns to the same prompt.
            case R.id.tvPrivacy:
                Intent intent = new Intent();
                intent.setClass(context, ServerInfoActivity.class);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * This overload changes only the title, listener and single-button mode; the button labels
     * keep what onCreate or an earlier call gave them.
     */
    public void setMsgAndShow(String title,AreaAddWindowPermission.PeriodListener listener, boolean isToast) {
        this.title = title;
        this.listener = listener;
        this.isToast = isToast;
        if(null != titleTv){
            titleTv.setText(this.title);
        }
        if(null != cancelBtn){
            if(isToast){
                cancelBtn.setVisibility(View.GONE);
            }else{
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }
        if (!this.isShowing()) {
            this.show();
        }

    }

    /**
     * Once the views exist, this overload writes both labels without checking for "", unlike
     * onCreate, so "" blanks a button.
     */
    public void setMsgAndShow(String title,AreaAddWindowPermission.PeriodListener listener, boolean isToast,String cancel, String confirm) {
        this.title = title;
        this.listener = listener;
        this.isToast = isToast;
        this.strCancel = cancel;
        this.strConfirm = confirm;
        if(null != titleTv){
            titleTv.setText(this.title);
        }
        if(null != cancelBtn){
            cancelBtn.setText(cancel);
            confirmBtn.setText(confirm);
            if(isToast){
                cancelBtn.setVisibility(View.GONE);
            }else{
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }
        // If the dialog is not yet showing, show() triggers onCreate, which applies the fields
        // just stored.
        if (!this.isShowing()) {
            this.show();
        }

    }
}
