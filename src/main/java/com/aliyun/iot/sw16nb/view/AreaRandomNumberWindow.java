/*
 * Shows a confirmation dialog with a random four-digit code that the user must type back before
 * confirming. On confirm, the typed text is compared with the displayed code. A match calls
 * refreshListener and dismisses the dialog, while a mismatch shows a toast and leaves the dialog
 * open. Cancel calls cancelListener and dismisses. The listener is optional, and the one-argument
 * constructor leaves it null and the title empty.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitix.hlksw16nb.R;

import java.util.Random;

public class AreaRandomNumberWindow extends Dialog implements View.OnClickListener {

    private Context context;
    private boolean isToast = false;

    /**
     * This may be null, and every callback is guarded for that case.
     */
    private PeriodListener listener;

    private TextView tvTitle;
    private TextView tvRandomNumber;
    private EditText etRandomNumber;
    private Button confirmBtn;
    private Button cancelBtn;

    private String title = "";

    public AreaRandomNumberWindow(Context context) {
        super(context);
        this.context = context;
    }

    public AreaRandomNumberWindow(Context context, int theme, PeriodListener listener, String title) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.window_random_number);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvRandomNumber = (TextView) findViewById(R.id.tvRandomNumber);
        etRandomNumber = (EditText) findViewById(R.id.etRandomNumber);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // The code is generated once in onCreate, so it stays fixed for the life of this dialog
        // instance.
        Random r = new Random();
        int rr = 9000;
        // nextInt(9000) returns 0 to 8999, so adding 1000 gives 1000 to 9999; for example, 0
        // becomes 1000 and 8999 becomes 9999.
        int randomNum = r.nextInt(rr) + 1000;//产生1000-9999的随机数
        tvRandomNumber.setText(randomNum + "");

        // The back key and outside taps are ignored, so only the two buttons can close the dialog.
        this.setCancelable(false);// 设置按键无反应
        this.setCanceledOnTouchOutside(false);// 设置界面外无反应
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                if (listener != null) {
                    listener.cancelListener();
                }
                this.dismiss();
                break;
            case R.id.confirm_btn:
                // This is an exact string comparison with no trimming, so " 1234" does not match
                // "1234".
                if(!etRandomNumber.getText().toString().equals(tvRandomNumber.getText().toString())){
                    Toast.makeText(context,context.getString(R.string.jiaoyan_cuowu),Toast.LENGTH_LONG).show();
                } else {
                    if (listener != null) {
                        listener.refreshListener();
                    }
                    this.dismiss();
                }
                break;
        }
    }

    /**
     * 实现外传监听器：1、定义监听器接口并定义接口方法、2、设置监听器（本类）、3、获取监听器......
     * 获取监听器，由引用者传进外传类，外传类通过方法定向网内用户反馈外传数据并执行自己的业务方法
     *
     *
     */
    public interface PeriodListener  {
        /**
         * 选择确定回调
         */
        void refreshListener();
        /**
         * 取消回调
         */
        void cancelListener();
    }
}
