/*
 * Shows a dialog with a name field and an IMEI field, and on confirm hands both strings to a
 * PeriodListener, provided the IMEI is exactly 15 characters long. Title, default name and input
 * type can be set before the views exist: they are kept in fields, and onCreate applies them.
 * Cancel only closes the dialog and does not call the listener. Because setCancelable(false) is
 * applied, the buttons are the only way to close it.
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

public class AddCarAreaWindow extends Dialog implements View.OnClickListener {

    private Context context;

    private Button confirmBtn;
    private Button cancelBtn;

    private PeriodListener listener;

    private String period = "";
    private EditText areaNameEt;
    private EditText areaIMEI;
    private TextView titleTv;
    private String title;
    private String defaultName = "";
    private String strIMEI;
    /**
     * When false, onCreate makes the IMEI field unfocusable, so the IMEI passed to the constructor
     * stays as shown.
     */
    private boolean isEditIMEI = false;

    private String strEditType = "text";

    /**
     * Leaves the listener, title and IMEI null, so onCreate shows an empty title and an empty IMEI
     * field.
     */
    public AddCarAreaWindow(Context context) {
        super(context);
        this.context = context;
    }

    public AddCarAreaWindow(Context context, int theme, PeriodListener periodListener) {
        super(context, theme);
        this.context = context;
        this.listener = periodListener;
    }

    public AddCarAreaWindow(Context context, int theme, String title, PeriodListener periodListener, String strIMEI, boolean isEditIMEI) {
        super(context, theme);
        this.context = context;
        this.listener = periodListener;
        this.strIMEI = strIMEI;
        this.title = title;
        this.isEditIMEI = isEditIMEI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_add_car);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        areaNameEt = (EditText) findViewById(R.id.areaName);
        areaIMEI = (EditText) findViewById(R.id.areaIMEI);
        // Made unfocusable before its text is set, so the prefilled IMEI still shows but cannot be
        // edited by typing.
        areaIMEI.setFocusable(isEditIMEI);
        titleTv = (TextView) findViewById(R.id.dialog_title);
        titleTv.setText(title);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        areaIMEI.setText(strIMEI);
        areaNameEt.setText(defaultName);
        this.setCancelable(false);

        // Applies any type chosen through setEditType before the views existed, since checkType
        // returns early while areaNameEt is null.
        checkType();

        areaNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Makes the soft keyboard stay visible once the name field gains focus.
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
                String value = areaNameEt.getText().toString();
                String strIMEI = areaIMEI.getText().toString();

                // Only the length is checked: a 14-character entry shows the toast and leaves the
                // dialog open, while any 15 characters pass, digits or not.
                if (strIMEI.length() != 15) {
                    Toast.makeText(context, DemoApplication.getInstance().getString(R.string.shuru_IMEI), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name is passed even when empty; only the IMEI is validated.
                listener.refreshListener(value, strIMEI);
                dismiss();
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
        }
    }

    /**
     * Views are updated only after onCreate has created them; before that the values are only
     * stored, and onCreate shows them.
     */
    public void setTitleAndValue(String title, String value) {
        this.title = title;
        this.defaultName = value;
        if (titleTv != null && areaNameEt != null) {
            titleTv.setText(this.title);
            areaNameEt.setText(defaultName);
        }
    }

    /**
     * May be called before or after onCreate; checkType applies the type at once if the field
     * exists, otherwise onCreate applies it later.
     */
    public void setEditType(String strEditType) {
        this.strEditType = strEditType;
        checkType();
    }

    /**
     * Matches the type string case-insensitively, so "INT" works like "int"; any other value
     * leaves the current input type unchanged.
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
        public abstract void refreshListener(String value,String IMEI);
    }
}
