/*
 * Part of the stand-in for the Alibaba Cloud IoT SDK (not an SDK class): the threads the SDK
 * stand-in answers on. Cloud API answers (IoTAPIClient) come on one worker thread, as the real
 * client's do; device-side callbacks (PanelDevice, MobileChannel, provisioning, discovery, sign-in)
 * are posted to the main thread, where the app's handlers touch views. A message that crosses the
 * cloud is posted after a pause in real time, taken on a timer thread of its own.
 */
package com.aliyun.standin;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SdkThreads {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "iot-sdk-worker");
        t.setDaemon(true);
        return t;
    });

    private static final ScheduledExecutorService NETWORK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "iot-cloud-network");
        t.setDaemon(true);
        return t;
    });

    private static Handler mainHandler;

    private SdkThreads() {
    }

    private static synchronized Handler main() {
        // A handler is kept so that delayed steps can be taken back; it is made anew when the main
        // looper is another one (a new Robolectric environment).
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void onMain(Runnable r) {
        main().post(r);
    }

    public static void onMainDelayed(Runnable r, long delayMs) {
        main().postDelayed(r, delayMs);
    }

    /** Runs r after ms of real time (not the main looper's clock), as a network's delay does. */
    public static void afterRealTime(Runnable r, long ms) {
        NETWORK.schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    public static void cancelOnMain(Runnable r) {
        main().removeCallbacks(r);
    }

    public static void onWorker(Runnable r) {
        WORKER.execute(r);
    }
}
