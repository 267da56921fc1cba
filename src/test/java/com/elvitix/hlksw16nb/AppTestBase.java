package com.elvitix.hlksw16nb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandinServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the manifest's DemoApplication runs under Robolectric, with the local
 * stand-ins of stubs/ started in-process and the settings pointing at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        StandinServer.shared();
    }

    @Before
    public void startStandins() {
        StandinServer.shared();
    }

    /** Runs the main looper and lets worker threads (HTTP, relay, cloud) answer, for up to ms. */
    protected static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until check holds, running the main looper meanwhile. It sleeps before each run, so a
     * send that a tap just started has gone out before a reply queued earlier can stop it.
     */
    protected static boolean await(java.util.function.BooleanSupplier check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (check.getAsBoolean()) return true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return check.getAsBoolean();
    }

    /** Texts of the TextViews under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog.getWindow() == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
