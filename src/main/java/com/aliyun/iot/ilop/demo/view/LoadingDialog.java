package com.aliyun.iot.ilop.demo.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

/**
 * Modal busy dialog that back does not cancel: a spinner with one status line. The content is set in the constructor, so
 * updateStatusText works before and after show().
 */
public class LoadingDialog extends Dialog {

    private TextView tvStatus;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        tvStatus = (TextView) findViewById(R.id.tvLoadingStatus);
    }

    /**
     * Changes the status line, whether or not the dialog is showing. Must run on the UI thread.
     */
    public void updateStatusText(String strStatus) {
        tvStatus.setText(strStatus);
    }

    /**
     * Sets the status line and shows the dialog. A dialog already on screen only gets the new
     * text.
     */
    public void showAndMsg(String strMsg) {
        updateStatusText(strMsg);
        if (!isShowing()) {
            show();
        }
    }

    /**
     * Runs on the UI thread when the dialog goes away. The next plain show() starts again with
     * the default text instead of the last status.
     */
    @Override
    protected void onStop() {
        super.onStop();
        tvStatus.setText(R.string.loading_dialog_default);
    }
}
