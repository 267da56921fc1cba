/*
 * Screen with one text field and a save button: the typed text becomes a commandBean row, inserted
 * into DemoApplication.myDataBase on a worker thread, after which a toast is shown and the screen
 * closes. The toolbar's back button closes it without saving.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aliyun.iot.aep.sdk.framework.AActivity;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.bean.commandBean;
import com.aliyun.iot.ilop.demo.view.SimpleToolBar;
import com.elvitix.hlksw16nb.R;

/**
 * Adds one command to the saved command list of the data test screen. The command is stored in
 * MyDataBase; DataTestActivity reloads the list when it comes back to the front.
 */
public class CustomCmdActivity extends AActivity {

    private SimpleToolBar simpleToolBar;
    private EditText etCmd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_cmd);
        etCmd = findViewById(R.id.et_custom_cmd);
        simpleToolBar = findViewById(R.id.custom_cmd_toolbar);
        // Must come after the findViewById for the toolbar, since initToolBar works on
        // simpleToolBar.
        initToolBar();
        findViewById(R.id.btn_save_cmd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is tapped, so whatever the field holds at that
                // moment is what gets saved.
                saveCommand(etCmd.getText().toString());
            }
        });
    }

    /**
     * 初始化标题
     */
    private void initToolBar() {
        // Only the back click acts, closing the screen without saving; the title, menu and right
        // click handlers are empty.
        simpleToolBar.setTitle(getString(R.string.zidingyi_zhiling)).setTitleColor(Color.WHITE)
                .setBack(true)
                .setMenu(false)
                .isShowBottomLine(false)
                .setBackGround(0)
                .setOnToolBarClickListener(new SimpleToolBar.OnToolBarClickListener() {
                    @Override
                    public void onBackClick(View view) {
                        finish();
                    }

                    @Override
                    public void onTitleClick(View view) {

                    }

                    @Override
                    public void onMenuClick(View view) {
                    }

                    @Override
                    public void onRightClick(View view) {
                    }
                });
    }

    /**
     * An empty command is refused. The insert runs off the main thread, as Room requires, and the
     * screen closes once the row is stored.
     */
    private void saveCommand(String strCmd) {
        // Only the test trims; the stored text does not. "  ab " passes and is saved with its
        // spaces, while "   " is refused.
        if (strCmd.trim().equals("")) {
            Toast.makeText(this, getString(R.string.zhiling_bukong), Toast.LENGTH_SHORT).show();
            return;
        }
        final commandBean bean = new commandBean();
        bean.cmd = strCmd;
        Thread t = new Thread() {
            @Override
            public void run() {
                DemoApplication.myDataBase.getCmdDBDao().insert(bean);
                // The toast and finish touch the UI, so they are posted back to the main thread
                // once the insert has returned.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CustomCmdActivity.this, getString(R.string.baochun_chenggon), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        };
        // The thread is started and not kept; nothing here waits for it or stops it if the screen
        // closes first.
        t.start();
    }
}
