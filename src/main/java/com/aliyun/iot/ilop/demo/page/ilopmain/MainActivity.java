/*
 * Builds the main screen as three tabs whose fragments, labels and icons come from three parallel
 * arrays, and reopens the tab saved in shared preferences. onCreate publishes the instance through
 * a static field, registers a scan plugin, asks for coarse location permission when it is missing,
 * and registers a connectivity receiver whose latest result getNetworkState returns. onDestroy
 * reverses that setup and closes the TCP connection. Two static fields hold the IotID and name of
 * the device being controlled, so other screens can share them through the static accessors. Back
 * must be pressed twice within 1.5 seconds to leave.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.alink.linksdk.tmp.api.DeviceManager;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.component.scan.ScanManager;
import com.aliyun.iot.gicisky.service.GlinkAgent;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.device.bind.BindAndUseActivity;
import com.aliyun.iot.ilop.demo.page.device.scan.AddDeviceScanPlugin;
import com.aliyun.iot.ilop.demo.utils.PermissionPageUtils;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.view.AreaAddWindowAddDevice;
import com.aliyun.iot.sw16nb.view.AreaAddWindowHint;
import com.elvitix.hlksw16nb.R;

import java.util.Arrays;

public class MainActivity extends FragmentActivity {
    /**
     * Request code 2 that tags the coarse-location permission request made in requesLocation.
     */
    public static final int REQUEST_PERMISSION = 0x2;
    /**
     * Only onCreate assigns this, so getInstance returns null until the first MainActivity is
     * created; onDestroy clears it while it still names the destroyed instance.
     */
    private static MainActivity mainActivity;

    /**
     * 当前控制的设备IotID
     */
    private static String strNowCtrDevIotID = "";

    /**
     * Reads a static field, so the value is shared across the whole process rather than kept per
     * activity instance.
     */
    public static String getStrNowCtrDevName() {
        return strNowCtrDevName;
    }

    public static void setStrNowCtrDevName(String strNowCtrDevName) {
        MainActivity.strNowCtrDevName = strNowCtrDevName;
    }

    /**
     * 当前控制的设备NAME
     */
    private static String strNowCtrDevName = "";

    private MyFragmentTabLayout fragmentTabHost;
    /**
     * These initializers run when the activity object is constructed, before onCreate, and they
     * read strings through the application instance; DemoApplication.getInstance() must be
     * non-null by then or construction throws.
     */
    private String WIFI = DemoApplication.getInstance().getString(R.string.WIFI_shebei);
    private String NB= DemoApplication.getInstance().getString(R.string.NB_shebei);
    private String my=DemoApplication.getInstance().getString(R.string.wo_de);
    /**
     * Starts as true and only mBroadcastReceiver changes it, so it reads true until a connectivity
     * broadcast reports no usable network.
     */
    private boolean networkState=true;

    private String TAG = "MainActivity";

    /**
     * fragmentClass, textViewArray and drawables are parallel: index i of each describes tab i,
     * and the position saved under LAST_SELECT_FRAGMENT refers to these indexes, so reordering one
     * array without the others mismatches fragments, labels and icons.
     */
    private Class[] fragmentClass = {HomeTabFragment.class, NBDevListFragment.class, MyAccountTabFragment.class};
    private String[] textViewArray = {WIFI,NB, my};
    private Integer[] drawables = {R.drawable.tab_home_btn, R.drawable.tab_debug_btn, R.drawable.tab_my_btn};

    public static String getStrNowCtrDevIotID() {
        return strNowCtrDevIotID;
    }

    public static void setStrNowCtrDevIotID(String strNowCtrDevIotID) {
        MainActivity.strNowCtrDevIotID = strNowCtrDevIotID;
    }

    public static MainActivity getInstance() {
        return mainActivity;
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so getInstance is already non-null for everything the rest of onCreate
        // triggers, including the tab fragments created below.
        mainActivity = this;
        // This is the position that the adapter's onClick stored, and only the value 1 is acted on
        // below.
        int iFragment=DemoApplication.getInstance().getIntegerBySharedPreferences("LAST_SELECT_FRAGMENT");
        // requestWindowFeature has to come before setContentView; the platform throws if a window
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        fragmentTabHost = (MyFragmentTabLayout) this.findViewById(R.id.tab_layout);


        fragmentTabHost.init(this.getSupportFragmentManager())
                       .setFragmentTabLayoutAdapter(new DefaultFragmentTabAdapter(Arrays.asList(fragmentClass),
                                                    Arrays.asList(textViewArray), Arrays.asList(drawables)) {
            @Override
            public View createView(int position) {
                // The view is inflated with a null parent, so the inflater does not apply the
                // layout params on the root of tab_item.
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                imageView.setImageResource(drawables[position]);
                TextView tab_text = (TextView) view.findViewById(R.id.tab_text);
                tab_text.setText(textViewArray[position]);
                return view;
            }

            @Override
            public void onClick(int position) {
                ALog.d(TAG, "onClick:" + position);
                DemoApplication.getInstance().saveValueBySharedPreferences("LAST_SELECT_FRAGMENT",position) ;
            }
        }).creat();

        // Login status 1 forces index 1 whatever was saved. Otherwise the saved index is restored
        // only when it is 1. For example, status 0 with a saved 2 leaves the layout on its default
        // tab.
        if(AccountLoginHelper.Companion.getInstance().getINowLoginStatus()==1){
            fragmentTabHost.changeIndex(1) ;
        }else if(iFragment==1){
            fragmentTabHost.changeIndex(iFragment) ;
        }

        //扫一扫功能
        ScanManager.getInstance().registerPlugin("AddDeviceScanPlugin", new AddDeviceScanPlugin(MainActivity.this));

        // The request runs only when the check fails; on API 23 and later it shows the system
        // dialog, and on earlier versions it opens a permission settings page.
        if (!checkLocationCompetence(MainActivity.this)) {
            requesLocation(MainActivity.this);
        }
        // This pairs with the unregisterReceiver call in onDestroy, so each instance registers
        // mBroadcastReceiver once.
        reciverBand();

    }
    /**
     * Lets other screens switch tabs through the published instance; iTemp uses the same positions
     * as the tab arrays.
     */
    public void selectTabHost(int iTemp){
        fragmentTabHost.changeIndex(iTemp);
    }


    /**
     * Confirming restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities
     * above an existing MainActivity in the task; cancelling does nothing.
     */
    public void showAreaAddWindowAddDevice(final Context context) {
        AreaAddWindowAddDevice areaAddWindowAddDevice = new AreaAddWindowAddDevice(context, R.style.Dialogstyle,
                getString(R.string.shebei_kongzhi_quanxian_diushi), new AreaAddWindowAddDevice.PeriodListener() {
            @Override
            public void refreshListener() {
                Intent intent2 = new Intent(context, MainActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            }

            @Override
            public void cancelListener() {
            }
        }, true, "", "");
        areaAddWindowAddDevice.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 判断GPS是否开启
     */
    private void isOpenGPSServer() {
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean networkProvider
                = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The hint is skipped only when both providers are enabled. If either is off the dialog
        // appears, so GPS on with the network provider off still prompts.
        if (gpsProvider && networkProvider) {
            return;
        }
        AreaAddWindowHint areaAddWindowAddNBDevice = new AreaAddWindowHint(this, R.style.Dialogstyle,
                getString(R.string.dakai_dingwei), new AreaAddWindowHint.PeriodListener() {
            @Override
            public void refreshListener() {
                //跳转GPS设置界面
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void cancelListener() {

            }
        }, true, "", getString(R.string.liji_dakai));
        areaAddWindowAddNBDevice.show();
    }

    /**
     * 关闭连接，注销扫码插件与网络广播
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The plugin key must match the string registered in onCreate for the unregister to find
        // it. Cached access tokens are also cleared, so the next instance starts without them.
        GlinkAgent.getInstance().closeTcpConnect();
        ScanManager.getInstance().unRegisterPlugin("AddDeviceScanPlugin");
        DeviceManager.getInstance().clearAccessTokenCache();
        this.unregisterReceiver(mBroadcastReceiver);
        if (mainActivity == this) {
            mainActivity = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For any successful result that carries data, the result extra is only logged.
        if(resultCode==RESULT_OK && data!=null){
            Bundle bundle = data.getExtras();
            String scanResult = bundle != null ? bundle.getString("result") : null;
            String strResult = data.getStringExtra("result");
            Log.e(TAG,"2onActivityResult" + strResult);
        }
        // This check ignores resultCode: any request-code-1 result with a productKey extra opens
        // BindAndUseActivity. productKey, deviceName and token are copied into a fresh bundle, and
        // deviceName or token can be null if they were not sent.
        if (requestCode == 1) {
            Log.d(TAG, "onActivityResult");
            if (data != null && data.getStringExtra("productKey") != null) {
                Bundle bundle = new Bundle();
                bundle.putString("productKey", data.getStringExtra("productKey"));
                bundle.putString("deviceName", data.getStringExtra("deviceName"));
                bundle.putString("token", data.getStringExtra("token"));
                Intent intent = new Intent(this, BindAndUseActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Starts at construction time, so a back press within 1.5 s of the activity being created
     * exits at once without the toast.
     */
    private long LastBackTime=System.currentTimeMillis();
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Example: a press at 10000 ms with the last press long before shows the toast and records
        // 10000. A press at 11200 is only 1200 ms later, so it falls through to
        // super.onBackPressed. A press at 11600 would instead show the toast again and restart the
        // window.
        if (currentTime - LastBackTime > 1500) {
            LastBackTime = System.currentTimeMillis();
            Toast.makeText(MainActivity.this, getString(R.string.shuangji_tuichu), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 判断访问位置权限
     *
     * @param activity
     */
    private void requesLocation(Activity activity) {
        // Returns early for a null or finishing activity, where no dialog or page can be shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // From API 23 the runtime dialog is requested with REQUEST_PERMISSION. Earlier versions
        // grant permissions at install time, so the user is sent to a permission settings page
        // instead, and any exception from opening it is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}
                    , REQUEST_PERMISSION);
        } else {
            try {
                final PermissionPageUtils permissionPageUtils = new PermissionPageUtils(activity);
                permissionPageUtils.jumpPermissionPage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 定位权限判断
     *
     * @param context
     * @return
     */
    public static boolean checkLocationCompetence(Context context) {
        // Below API 23 this asks the package manager for the install-time grant to this package;
        // from 23 on it checks the runtime grant for the given context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }

        int accessCoarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (accessCoarseLocation == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

   private void reciverBand(){
       IntentFilter filter = new IntentFilter();
       // Only CONNECTIVITY_ACTION is filtered, so the receiver below only handles that action.
       filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
       registerReceiver(mBroadcastReceiver,filter);

   }
    /**
     * Sets networkState to true only when an active network exists and reports isAvailable; no
     * active network or an unavailable one sets it to false.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo mobNetInfo = manager.getActiveNetworkInfo();

                if (mobNetInfo != null && mobNetInfo.isAvailable()) {
                    networkState=true;
                } else {
                    networkState=false;
                }
            }



        }
    };
    /**
     * Returns whatever the receiver last recorded; it stays true until a broadcast reports
     * otherwise.
     */
    public boolean getNetworkState(){
        return networkState;
    }

}
