/*
 * A password-change dialog with fields for the old and new password. Confirm checks, in order: the
 * old password is not empty; it equals defaultPwd given to the constructor; the new password is
 * exactly four characters. The first failed check shows a toast and leaves the dialog open. Only
 * when every check passes is the listener given the new password and the dialog dismissed. Cancel
 * closes the dialog without any callback, and the back key cannot close it.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;

public class AreaAddWindowUpdatePwd extends Dialog implements View.OnClickListener {
    private Context context;
    private PeriodListener listener;
    private String period = "";
    /**
     * This is the value the old-password field must match. With the one- or three-argument
     * constructors it stays "", and since an empty old password is rejected first, no input can
     * pass.
     */
    private String defaultPwd = "";
    private ArrayList<String> havedNameList = new ArrayList<>();
    private Button confirmBtn;//确认键
    private Button cancelBtn;//取消键
    private TextView titleTv;//标题
    private EditText areaNameOld;//原密码
    private EditText areaNameNew;//新密码


    public interface PeriodListener {
        public void refreshListener(String period);
    }


    public AreaAddWindowUpdatePwd(Context context) {
        super(context);
        this.context = context;
    }

    public AreaAddWindowUpdatePwd(Context context, int theme, PeriodListener listener) {
        super(context, theme);
        this.context = context;
        this.listener = listener;

    }

    public AreaAddWindowUpdatePwd(Context context, int theme, PeriodListener listener, String defaultPwd) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.defaultPwd = defaultPwd;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.window_area_update_pwd);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        areaNameOld = (EditText) findViewById(R.id.areaNameOld);
        areaNameNew = (EditText) findViewById(R.id.areaNameNew);
        titleTv = (TextView) findViewById(R.id.dialog_title);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        this.setCancelable(false);

        // When either field gains focus, the window's soft-input mode is set so the keyboard is
        // always shown.
        areaNameOld.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //获取焦点时显示软键盘
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        areaNameNew.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //获取焦点时显示软键盘
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                String oldPwd = areaNameOld.getText().toString();
                if (oldPwd.equals("")) {
                    Toast.makeText(context, DemoApplication.getInstance().getString(R.string.shuru_yuanmima), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comparison is exact and case-sensitive, with no trimming; for example, "abcd
                // " does not match "abcd".
                if (!oldPwd.equals(this.defaultPwd)) {
                    Toast.makeText(context, DemoApplication.getInstance().getString(R.string.yuanmima_cuowu), Toast.LENGTH_SHORT).show();
                    return;
                }

                String newPwd = areaNameNew.getText().toString();
                // Only the length is checked: "123" and "12345" are rejected, while "abcd" or "12
                // 4" pass.
                if (newPwd.equals("") || newPwd.length() != 4) {
                    Toast.makeText(context, DemoApplication.getInstance().getString(R.string.siwei_xinmima), Toast.LENGTH_SHORT).show();
                    return;
                }

                // There is no null check here, so the dialog must be built with a constructor that
                // takes a listener.
                listener.refreshListener(newPwd);

                dismiss();
                break;
            // Cancel tells no one; the caller only learns of a change through refreshListener.
            case R.id.cancel_btn:
                dismiss();
                break;
            default:
                break;
        }
    }
}
