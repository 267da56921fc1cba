package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvitix.hlksw16nb.R;

import java.util.List;

/**
 * Menu dialog: a title over a list of choices and a cancel button. Tapping a choice reports its
 * index to the listener and closes the dialog; cancel only closes it.
 */
public class AddMenuWindowDialog extends Dialog {

    private Context context;
    private List<String> menuList;
    private String title;
    private PeriodListener listener;

    public AddMenuWindowDialog(Context context, int theme, List<String> menuList, String title) {
        super(context, theme);
        this.context = context;
        this.menuList = menuList;
        this.title = title;
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_add_menu);
        ((TextView) findViewById(R.id.tvMenuTitle)).setText(title);

        ListView lvMenu = (ListView) findViewById(R.id.lvMenu);
        lvMenu.setAdapter(new ArrayAdapter<String>(context, R.layout.item_add_menu, R.id.tvMenuItem, menuList));
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed first, so a listener that opens the next dialog is not covered by this one.
                dismiss();
                if (listener != null) {
                    listener.refreshListener(position);
                }
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public interface PeriodListener {
        void refreshListener(int position);
    }
}
