/*
 * Shows a dialog for entering a name and passes it to a PeriodListener only when it is non-empty
 * and not already in a list of taken names. The taken-name list, title, default text and input
 * type are stored in fields so they can be set before onCreate builds the views. A flag chosen in
 * the constructor shows or hides an extra title view. Cancel notifies the listener through
 * closeListener before dismissing.
 */
package com.aliyun.iot.sw16nb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;

public class AreaAddWindow extends Dialog implements View.OnClickListener {

    private Context context;

    private Button confirmBtn;
    private Button cancelBtn;

    private PeriodListener listener;

    private String period = "";
    private EditText areaNameEt;
    private TextView titleTv;
    private String title;
    private TextView tvTitle;
    private String defaultName = "";
    /**
     * Owned by the dialog; setHavedNameList replaces its contents, so later changes to the
     * caller's list are not seen.
     */
    private ArrayList<String> havedNameList = new ArrayList<>();
    /**
     * Chosen at construction; onCreate turns it into the visibility of tvTitle.
     */
    private boolean have = false;

    private String strEditType = "text";

    public AreaAddWindow(Context context) {
        super(context);
        this.context = context;
    }

    public AreaAddWindow(Context context, int theme, PeriodListener periodListener) {
        super(context, theme);
        this.context = context;
        this.listener = periodListener;
    }

    public AreaAddWindow(Context context, int theme, String title, PeriodListener periodListener, String strDefaultName, boolean have) {
        super(context, theme);
        this.context = context;
        this.listener = periodListener;
        this.defaultName = strDefaultName;
        this.title = title;
        this.have = have;
    }

    /**
     * Clears before copying, so a second call replaces the earlier names rather than adding to
     * them.
     */
    public void setHavedNameList(ArrayList<String> list) {
        havedNameList.clear();
        havedNameList.addAll(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_add);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        areaNameEt = (EditText) findViewById(R.id.areaName);
        titleTv = (TextView) findViewById(R.id.dialog_title);
        titleTv.setText(title);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        areaNameEt.setText(defaultName);
        // Puts the cursor after the prefilled text, for example at position 4 for "Room", so
        // typing appends to it.
        if (defaultName != null)
            areaNameEt.setSelection(defaultName.length());
        this.setCancelable(false);

        // Applies an input type set earlier through setEditType, now that areaNameEt exists.
        checkType();

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (have) {
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        areaNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                period = areaNameEt.getText().toString();

                boolean b_have = false;
                // The match is exact and case-sensitive: with "Room" taken, "room" passes.
                for (String name : havedNameList) {
                    if (name.equals(period)) {
                        b_have = true;
                        break;
                    }
                }
                // The duplicate check runs before the empty check, so a toast appears only for a
                // taken name.
                if (b_have) {
                    Toast.makeText(context, DemoApplication.getInstance().getString(R.string.mingcheng_cunzai), Toast.LENGTH_SHORT).show();
                    return;
                }

                // An empty name keeps the dialog open without a message; a name of only spaces is
                // not treated as empty and is accepted.
                if (!period.equals("")) {
                    listener.refreshListener(period);
                    dismiss();
                }
                break;
            case R.id.cancel_btn:
                listener.closeListener();
                dismiss();
                break;
        }
    }

    /**
     * Before onCreate only the fields change and onCreate shows them; afterwards both views update
     * at once, but the cursor is not moved to the end.
     */
    public void setTitleAndValue(String title, String value) {
        this.title = title;
        this.defaultName = value;
        if (titleTv != null && areaNameEt != null) {
            titleTv.setText(this.title);
            areaNameEt.setText(defaultName);
        }
    }

    public void setEditType(String strEditType) {
        this.strEditType = strEditType;
        checkType();
    }

    /**
     * Matches the type string case-insensitively; any value other than text, int or float leaves
     * the input type unchanged.
     */
    private void checkType() {
        if (areaNameEt == null) {
            return;
        }

        if (strEditType.equalsIgnoreCase("text")) {
            areaNameEt.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (strEditType.equalsIgnoreCase("int")) {
            areaNameEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (strEditType.equalsIgnoreCase("float")) {
            areaNameEt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }

    }

    public interface PeriodListener {
        public abstract void refreshListener(String value);

        public abstract void closeListener();
    }
}
