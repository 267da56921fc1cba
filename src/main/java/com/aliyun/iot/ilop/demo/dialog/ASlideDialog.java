package com.aliyun.iot.ilop.demo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.elvitix.hlksw16nb.R;

/**
 * Dialog that slides in from an edge of the screen with the given layout as its content. The
 * content is set in newInstance, so callers can look up and bind its views before show().
 */
public class ASlideDialog extends Dialog {

    /**
     * Edge the dialog is attached to, with the window gravity it maps to.
     */
    public enum Gravity {
        Bottom(android.view.Gravity.BOTTOM);

        private final int windowGravity;

        Gravity(int windowGravity) {
            this.windowGravity = windowGravity;
        }
    }

    private ASlideDialog(Context context, Gravity gravity, int layoutRes) {
        super(context, R.style.dialog_style);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
        configWindow(gravity);
    }

    public static ASlideDialog newInstance(Context context, Gravity gravity, int layoutRes) {
        return new ASlideDialog(context, gravity, layoutRes);
    }

    /**
     * A bottom sheet spans the full width, keeps its content height, and uses the bottom
     * background and animation that ConfigNetWorkDialog also uses.
     */
    private void configWindow(Gravity gravity) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = gravity.windowGravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(R.drawable.background_bottom);
        window.setWindowAnimations(R.style.BottomDialogAnimation);
    }
}
