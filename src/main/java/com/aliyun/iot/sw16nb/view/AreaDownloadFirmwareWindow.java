/*
 * A firmware download prompt that shows a version and a size, each after a localized label. Both
 * values and the listener are fixed by the constructor, and onCreate writes them into the layout.
 * Either button dismisses the dialog first and then calls the matching listener method, if a
 * listener is set. The back key cannot close it.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

public class AreaDownloadFirmwareWindow extends Dialog implements View.OnClickListener {
    private Context context;
    private PeriodListener periodListener;
    private String period = "";
    private String versions = "";
    private String size = "";
    private Button confirmBtn;
    private Button cancelBtn;
    private TextView tvVersions;
    private TextView tvSize;



    public interface PeriodListener{
        public void refreshListener();
        public void cancelListener();
    }

    public AreaDownloadFirmwareWindow(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * versions and size are appended to their labels exactly as given; for example, versions "1.2"
     * displays the banben_v2 label followed by "1.2". With the one-argument constructor both are
     * "", so only the labels show.
     */
    public AreaDownloadFirmwareWindow(Context context, int theme,String versions,String size,PeriodListener periodListener) {
        super(context, theme);
        this.context = context;
        this.periodListener = periodListener;
        this.versions = versions;
        this.size = size;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.window_download_firmware);

        tvVersions = (TextView)findViewById(R.id.tvVersions);
        tvVersions.setText(context.getString(R.string.banben_v2)+versions);
        tvSize = (TextView)findViewById(R.id.tvSize);
        tvSize.setText(context.getString(R.string.daxiao_m2)+size);
        confirmBtn = (Button)findViewById(R.id.confirm_btn);
        cancelBtn = (Button)findViewById(R.id.cancel_btn);
        this.setCancelable(false);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_btn:
                // Here dismiss runs before the callback, the reverse of the other dialogs, so the
                // listener runs with this dialog already dismissed.
                dismiss();
                if(null != periodListener){
                    periodListener.refreshListener();
                }
                break;
            case R.id.cancel_btn:
                // Cancel follows the same order: the dialog is dismissed first, then
                // cancelListener is called.
                dismiss();
                if(null != periodListener){
                    periodListener.cancelListener();
                }
                break;
            default:
                break;
        }
    }
}
