package com.aliyun.iot.sw16nb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.elvitix.hlksw16nb.R;

/**
 * EditText that limits digits after the decimal point to maxDecimalPoint (2 unless set by
 * attribute).
 */
public class NumberEditText extends EditText {

    private int maxDecimalPoint = 2;

    /**
     * This constructor installs no watcher, so no limit applies.
     */
    public NumberEditText(Context context) {
        super(context);
    }

    public NumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeText(context, attrs);
        setTextWatcher();
    }

    public void changeText(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberEditText);
        // Reads the maxDecimalPoint attribute, defaulting to 2.
        maxDecimalPoint = typedArray.getInt(R.styleable.NumberEditText_maxDecimalPoint, 2);
        typedArray.recycle();
    }

    public void setTextWatcher() {

        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (start >= 0) {
                    try {
                        // A leading "." gets a "0" put before it, with the caret kept after the
                        // typed text. The replaced text no longer starts with ".", so the
                        // re-entered watcher leaves it alone. Past the decimal limit, the last
                        // character typed is taken out again.
                        if (s.toString().startsWith(".")){
                            setText("0" + s);
                            setSelection(start + count + 1);
                        } else if (s.toString().contains(".") && (s.toString().length() - s.toString().indexOf(".") > maxDecimalPoint + 1)){
                            setText(s.toString().substring(0, start + count - 1) + s.toString().substring(start + count));
                            setSelection(start + count - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }
}
