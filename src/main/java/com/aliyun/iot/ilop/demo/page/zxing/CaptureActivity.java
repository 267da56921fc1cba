package com.aliyun.iot.ilop.demo.page.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.aliyun.iot.aep.component.scan.IScanPlugin;
import com.aliyun.iot.aep.component.scan.ScanManager;
import com.elvitix.hlksw16nb.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR code scanner. Camera preview frames are decoded one at a time until one holds a code.
 * FROM 3 (NB device tab): the code goes out as the "SCAN_NB" broadcast with extra "scan".
 * Otherwise: the code is the "result" extra of RESULT_OK and goes to the first plugin registered
 * with ScanManager that takes it.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    private int from;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture);
        from = getIntent().getIntExtra("FROM", 0);

        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SurfaceView surfaceView = findViewById(R.id.capture_preview);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    /**
     * The preview runs in portrait; one frame is asked for at a time.
     */
    private void openCamera(SurfaceHolder holder) {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Log.e(TAG, "openCamera: " + e);
            closeCamera();
            Toast.makeText(this, getString(R.string.xiangji_shibai), Toast.LENGTH_SHORT).show();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        String strResult = decodeFrame(data, size.width, size.height);
        if (strResult == null) {
            cam.setOneShotPreviewCallback(this);
        } else {
            handleDecode(strResult);
        }
    }

    /**
     * Decodes a QR code from one preview frame (NV21/YUV: its first width*height bytes are the
     * luminance). Returns the code's text, or null when the frame holds no readable code.
     */
    public static String decodeFrame(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * 处理扫描结果
     */
    public void handleDecode(String strResult) {
        Log.e(TAG, "handleDecode: " + strResult);
        if (from == 3) {
            Intent intent = new Intent("SCAN_NB");
            intent.putExtra("scan", strResult);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();
            return;
        }

        for (IScanPlugin plugin : ScanManager.getInstance().getPlugins()) {
            if (plugin.executePlugin(this, strResult)) {
                // A plugin may replace this result with its own extras.
                Intent data = new Intent();
                data.putExtra("result", strResult);
                setResult(RESULT_OK, data);
                plugin.dealCode(this, strResult);
                finish();
                return;
            }
        }
        // No plugin knows this code: say so and go on scanning.
        Toast.makeText(this, getString(R.string.saoma_buneng_shibie), Toast.LENGTH_SHORT).show();
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }
}
