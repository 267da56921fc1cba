/*
 * Shows a QR code built from the share key passed in the intent, together with the device name and
 * iotId. It also lets the user save a screenshot of the window as a JPEG in external storage.
 * onCreate reads the extras, draws the code at 60% of the screen width and registers a receiver
 * for device removal, which onDestroy unregisters. The save button captures the window's drawing
 * cache, writes it to a timestamped file and asks the media scanner to index it.
 */
package com.aliyun.iot.sw16nb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.elvitix.hlksw16nb.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ShareDeviceActivity extends BaseActivity {

    private String strNowDevIotID = "";
    private ImageView m_imgShare;
    private TextView m_tvName, m_tvDeviceType;
    private Button btnSavePhoto;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strStateChage = intent.getAction();
            if (strStateChage.equals("DESTROY")) {   //该设备已经删除
                String nowCheckDevIotID = intent.getStringExtra("nowCheckDevIotID");
                // Only removal of the shared device hands control to the main activity's
                // add-device window.
                if (nowCheckDevIotID.equals(strNowDevIotID)) {
                    MainActivity activity = MainActivity.getInstance();
                    activity.showAreaAddWindowAddDevice(context);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_share);
        // Views must be found before the extras are written into them.
        initUI();

        String strShareData = getIntent().getStringExtra("qrKey");
        String strName = getIntent().getStringExtra("deviceName");
        strNowDevIotID = getIntent().getStringExtra("iotId");

        m_tvName.setText(strName);
        // An absent or empty key leaves the image empty, because createQRImage returns null.
        createQRcode(strShareData);

        //注册广播
        reciverBand();
    }

    private void initUI() {
        findViewById(R.id.img_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        m_tvName = (TextView) findViewById(R.id.tvDeviceName);
        m_tvDeviceType = (TextView) findViewById(R.id.tvDeviceType);
        m_imgShare = (ImageView) findViewById(R.id.imgShare);
        btnSavePhoto = (Button) findViewById(R.id.btnSavePhoto);
        btnSavePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Captures the whole window, title and buttons included, not only the QR image.
                View view = getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap bitmap = view.getDrawingCache();
                saveImageToPhotos(getMContext(),bitmap);
            }
        });
    }

    private void reciverBand(){
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DESTROY");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void createQRcode(String strShareData){
        m_tvName.setText(getIntent().getStringExtra("deviceName"));
        m_tvDeviceType.setText("iotId:"+getIntent().getStringExtra("iotId"));
        m_imgShare.setImageBitmap(createQRImage(strShareData));
    }

    /**
     * Both sizes are overwritten by createQRImage with values computed from the screen width.
     */
    private int QR_WIDTH = 700;
    private int QR_HEIGHT = 700;
    public Bitmap Create2DCode(String str) throws WriterException {
        //生成二维矩阵,编码时指定大小
        WindowManager wm1 = getWindowManager();
        int width = wm1.getDefaultDisplay().getWidth();
        int height = wm1.getDefaultDisplay().getHeight();

        // The square side is 75% of the screen width, e.g. a 1080 px screen gives 810.
        int iWidth = (int)(width * 0.75);
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, iWidth, iWidth);
        //二维矩阵转为一维像素数组，也就是一直横着排了
        int width1 = matrix.getWidth();
        int height1 = matrix.getHeight();
        // Unset entries stay 0, which is fully transparent, so only dark modules are drawn.
        int[] pixels = new int[width1 * height1];
        for (int y = 0; y < height1; y++) {
            for (int x = 0; x < width1; x++) {
                if (matrix.get(x, y))
                    pixels[y * width1 + x] = 0xff000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width1, 0, 0, width1, height1);
        return bitmap;
    }

    //生成二维码图片，内容为空时返回null
    public Bitmap createQRImage(String content) {
        try {
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            WindowManager wm1 = getWindowManager();
            int width = wm1.getDefaultDisplay().getWidth();
            int height = wm1.getDefaultDisplay().getHeight();

            // Both sides come from the width, which keeps the code square: a 1080 px wide screen
            // gives 648 x 648.
            QR_WIDTH = (int)(width * 0.6);
            QR_HEIGHT = (int)(width * 0.6);
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            return bitmap;
        } catch (WriterException e) {
            // An encoding failure falls through to return null.
            e.printStackTrace();
        }
        return null;
    }


    private void saveImageToPhotos(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(getAppSDDirPath());
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Millisecond timestamps keep successive saves from overwriting each other.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
            return;
        }
        // 最后通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
        Toast.makeText(this,getString(R.string.baochun_chenggon),Toast.LENGTH_LONG).show();
    }

    public static String getAppSDDirPath() {
        // Fixed folder "SW16A-Photo" at the external storage root, created along with any missing
        // parents.
        File file = new File(Environment.getExternalStorageDirectory(), "SW16A" + "-Photo");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in reciverBand.
        unregisterReceiver(mBroadcastReceiver);
    }
}
