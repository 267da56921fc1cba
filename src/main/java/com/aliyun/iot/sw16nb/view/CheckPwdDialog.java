/*
 * Shows a four-digit PIN entry dialog. A TextWatcher on the EditText copies each typed character
 * into one of four separate boxes. Confirm acts only when exactly four characters are present,
 * passing them to the listener and dismissing. The close icon dismisses the dialog and then calls
 * onCancel. All views and handlers are wired in the constructor, so they exist as soon as the
 * dialog is built.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;
import java.util.List;

public class CheckPwdDialog extends Dialog {

    public interface onClickListener {
        void onClick(String content);

        void onCancel();
    }

    private String strTitle = "";
    private String strHint = "";

    private Context mContext;

    /**
     * Both click handlers read this field at click time, so a listener set later through
     * setOnClickListener replaces the one given to the constructor.
     */
    onClickListener onClickListener;

    private TextView tvTitle;
    private EditText edPwd;
    private TextView tvPwd1;
    private TextView tvPwd2;
    private TextView tvPwd3;
    private TextView tvPwd4;
    private TextView tvHint;

    /**
     * List order tvPwd1 to tvPwd4 maps to character indexes 0 to 3 of the typed text.
     */
    private List<TextView> pwdListView = new ArrayList<>();

    public void setOnClickListener(onClickListener listener) {
        onClickListener = listener;
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every box is cleared first so that deleted characters disappear. For example, typing
            // "123" and then deleting one leaves "1", "2", "", "".
            String str = edPwd.getText().toString();
            for (TextView view : pwdListView) {
                view.setText("");
            }
            for (int i = 0; i < str.length(); i++) {
                String data = str.substring(i, i + 1);
                pwdListView.get(i).setText(data);
            }
        }
    };

    public CheckPwdDialog(Context context, int theme, final onClickListener listener, String title, String hint) {
        super(context, theme);
        setContentView(R.layout.dialog_check_pwd);
        onClickListener = listener;
        strTitle = title;
        mContext = context;
        strHint = hint;

        tvTitle = (TextView) findViewById(R.id.dialog_title);
        edPwd = (EditText) findViewById(R.id.ed_pwd);
        tvPwd1 = (TextView) findViewById(R.id.tvPwd1);
        tvPwd2 = (TextView) findViewById(R.id.tvPwd2);
        tvPwd3 = (TextView) findViewById(R.id.tvPwd3);
        tvPwd4 = (TextView) findViewById(R.id.tvPwd4);
        pwdListView.add(tvPwd1);
        pwdListView.add(tvPwd2);
        pwdListView.add(tvPwd3);
        pwdListView.add(tvPwd4);
        edPwd.addTextChangedListener(watcher);
        tvHint = (TextView) findViewById(R.id.tvHint);

        // The title is shown from the constructor argument, while strTitle only keeps a copy.
        tvTitle.setText(title);
        tvHint.setText(strHint);
        // The hint is coloured red only when its text equals the app string mima_biancheng.
        if(tvHint.getText().equals(DemoApplication.getInstance().getString(R.string.mima_biancheng))){
            tvHint.setTextColor(DemoApplication.getInstance().getResources().getColor(R.color.red));
        }

        // Disabling the back key means the dialog closes only through the two handlers below.
        setCancelable(false);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = edPwd.getText().toString();
                // Any length other than four is ignored, and the dialog stays open without a
                // callback.
                if (content.length() != 4)
                    return;
                onClickListener.onClick(content);
                CheckPwdDialog.this.dismiss();
            }
        });
        findViewById(R.id.imgCha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before onCancel runs, and onCancel is skipped when no
                // listener is set.
                CheckPwdDialog.this.dismiss();
                if (onClickListener != null)
                    onClickListener.onCancel();
            }
        });
    }
}
