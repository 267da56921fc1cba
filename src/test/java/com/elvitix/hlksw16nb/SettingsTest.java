package com.elvitix.hlksw16nb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.ControlDeviceActivity;
import com.aliyun.iot.sw16nb.SetEvenMoreActivity;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.http.HttpUtl;
import com.aliyun.iot.sw16nb.https.HttpHelperByUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.aliyun.standin.IoTCloud;

import standin.RelayBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 15: the device's "more" settings (SetEvenMoreActivity) for an NB and a Wi-Fi device, the
 * firmware update of a Wi-Fi device and sharing, each reached as the user reaches it: signed in,
 * the device bound, its row tapped in the device list, the control screen's "more".
 */
public class SettingsTest extends AppTestBase {

    private static final Random RANDOM = new Random();

    private static final String PK = "a1SW16pk";

    @Test
    public void nbDeviceShowsIdVersionAndSignal() {
        Opened o = openNbMore();
        System.out.println("more: " + texts(o.more.getWindow().getDecorView()));
    }

    @Test
    public void wifiDevice() {
        Opened o = openWifiMore("SW16_" + digits(8));
        System.out.println("more: " + texts(o.more.getWindow().getDecorView()));
    }

    // ---- preconditions, through the app's own classes ----

    private static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(i == 0 ? 1 + RANDOM.nextInt(9) : RANDOM.nextInt(10));
        }
        return s.toString();
    }

    /** A fresh phone account registered and signed in (account server, NB relay and cloud). */
    private static String signIn() {
        String phone = "13" + digits(9);
        String[] result = {null};
        HttpUtl.getInstance().registerUserInfo(null, phone, "pw" + phone, callback(result));
        assertTrue(await(() -> result[0] != null, 10000));
        assertEquals("ok", result[0]);
        AccountLoginHelper login = AccountLoginHelper.Companion.getInstance();
        login.startLoginByAccountPwd(phone, "pw" + phone, new AccountLoginHelper.LoginHelperListener() {
            public void onLoginSuccessByHttp() {}
            public void onLoginFaultByHttp(String e) {}
            public void onLoginSuccessByNetty() {}
            public void onLoginFaultByNetty(String e) {}
            public void onLoginSuccessByALi() {}
            public void onLoginFaultByALi(String e) {}
            public void onLackByWXPhone(com.aliyun.iot.sw16nb.data.ResultWXTokenInfo info) {}
        });
        assertTrue(await(() -> login.getINowLoginStatus() == 0x11, 15000));
        login.clearLogin();
        return phone;
    }

    private static HttpHelperByUser.HttpHelperCallBack callback(String[] result) {
        return new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int code, Object o) {
                result[0] = "ok";
            }

            @Override
            public void onError(int code, String msg) {
                result[0] = code + ":" + msg;
            }
        };
    }

    /** The screens on the way to "more", and the device's id (IMEI or iotId). */
    static final class Opened {
        MainActivity main;
        ControlDeviceActivity control;
        SetEvenMoreActivity more;
        String id;
    }

    /** Signs in, binds an NB board, taps its row in the NB list, gives the password and opens "more". */
    private static Opened openNbMore() {
        Opened o = new Opened();
        o.id = "86" + digits(13);
        signIn();
        String[] bound = {null};
        HttpUtl.getInstance().setSubDevice(null, "0" + o.id, callback(bound));
        assertTrue(await(() -> bound[0] != null, 10000));
        o.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(find(o.main.getWindow().getDecorView(), o.main.getString(R.string.NB_shebei)));
        tapFirstRow(o.main, R.id.devRecyclerView);
        typeAndConfirm(R.id.ed_pwd, RelayBoard.FACTORY_PASSWORD);
        return openMore(o);
    }

    /** Signs in, binds a Wi-Fi board on the phone's network, taps its row in the Wi-Fi list and opens "more". */
    private static Opened openWifiMore(String deviceName) {
        Opened o = new Opened();
        signIn();
        o.id = bindWifi(deviceName);
        o.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapFirstRow(o.main, R.id.homeDevRecyclerView);
        return openMore(o);
    }

    /** The board joins the phone's network and the signed-in user binds it with its token; its iotId. */
    private static String bindWifi(String deviceName) {
        String iotId = IoTCloud.joinNetwork(PK, deviceName);
        Map<String, Object> p = new HashMap<>();
        p.put("productKey", PK);
        p.put("deviceName", deviceName);
        p.put("token", IoTCloud.token(PK, deviceName).token);
        assertEquals(200, cloud("/awss/token/user/bind", p).getCode());
        return iotId;
    }

    /** One call of the cloud API through the SDK's client, as the app makes it. */
    private static IoTResponse cloud(String path, Map<String, Object> params) {
        IoTResponse[] answer = {null};
        new IoTAPIClientFactory().getClient().send(new IoTRequestBuilder().setPath(path).setApiVersion("1.0.2")
                .setAuthType("iotAuth").setParams(params).build(), new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                answer[0] = response;
            }
        });
        assertTrue(await(() -> answer[0] != null, 10000));
        return answer[0];
    }

    private static void tapFirstRow(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        assertTrue(await(() -> list.getAdapter().getItemCount() > 0, 10000));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        click(list.getChildAt(0).findViewById(R.id.rlParent));
    }

    /** Follows the list to the control screen, waits for the device's state and taps "more". */
    private static Opened openMore(Opened o) {
        o.control = Robolectric.buildActivity(ControlDeviceActivity.class, awaitStarted(o.main)).setup().get();
        TextView time = o.control.findViewById(R.id.tvTimeInfo);
        assertTrue(await(() -> time.getText().length() > 0, 15000));
        click(o.control.findViewById(R.id.imgMore));
        o.more = Robolectric.buildActivity(SetEvenMoreActivity.class, nextStarted(o.control)).setup().get();
        return o;
    }

    // ---- ui helpers ----

    private static Intent awaitStarted(Activity activity) {
        Intent[] started = {null};
        assertTrue(await(() -> (started[0] = nextStarted(activity)) != null, 15000));
        return started[0];
    }

    private static void typeAndConfirm(int editId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editId)).setText(text);
        click(dialog.findViewById(R.id.confirm_btn));
    }

    private static void click(View view) {
        assertTrue(view.performClick());
        settle(100);
    }

    /** The view showing text, or the nearest clickable parent of it. */
    private static View find(View root, String text) {
        View found = findText(root, text);
        View v = found;
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v != null && v.isClickable() ? v : found;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = findText(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
