/*
 * Drives the app's account screens under Robolectric against an account server reached over HTTP,
 * and checks toasts, started intents and that server's records. Each test first creates what it
 * needs on the server through serverAccount and call, then reaches the login screen through
 * startToLogin, which writes first-run preferences and follows the intent FirstActivity starts.
 * After that the test taps views and waits for the next screen with started. Every screen built
 * through open is recorded in opened and torn down in reverse order after the test. The static SEQ
 * is shared state that keeps phone numbers, mail addresses and WeChat codes distinct within one
 * JVM. WeChat is played by installing a package with its certificate, reading the outgoing request
 * and sending an answer back through the SDK's message channel.
 */
package com.elvitix.hlksw16nb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.iot.aep.sdk.IoTSmart;

import com.aliyun.iot.gicisky.service.BaseServiceData;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.FirstActivity;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.sw16nb.BaseActivity;
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo;
import com.aliyun.iot.sw16nb.loginInfo.AccountForgetActivity;
import com.aliyun.iot.sw16nb.loginInfo.AccountLoginActivity;
import com.aliyun.iot.sw16nb.loginInfo.AccountRegisterActivity;
import com.aliyun.iot.sw16nb.loginInfo.SelectCountryListActivity;
import com.aliyun.iot.sw16nb.loginInfo.ServerInfoActivity;
import com.elvitix.hlksw16nb.wxapi.AccountBindPhoneActivity;
import com.elvitix.hlksw16nb.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.aliyun.standin.IoTCloud;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Accounts;
import standin.StandinServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: login, register, forgotten password, WeChat sign-in and binding, logout, deletion, terms. */
public class AccountTest extends AppTestBase {

    /**
     * The counter starts from the clock, times ten, so separate runs against the same server
     * probably start from different numbers. The cast binds before the multiplication, so the
     * largest start is 9999999 * 10 = 99999990, which fits in an int.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 10000000) * 10);
    /**
     * Controllers in the order their screens were opened; closeScreens walks this list backwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A phone number (prefix + 8 digits) that no test in this JVM used before. */
    private static String freshPhone(String prefix) {
        // Taking the count modulo 10^8 keeps eight digits, and the format pads them with zeros.
        // For example, counter 12345671 with prefix "139" gives "13912345671", which has 11
        // digits.
        return prefix + String.format("%08d", SEQ.incrementAndGet() % 100000000);
    }

    /**
     * Resolving texts from resources keeps assertions in step with the app's own strings, whatever
     * locale they come from.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @After
    public void closeScreens() {
        // Newest screens are closed first, as a back stack would be. A controller whose activity
        // already finished or was destroyed can throw, and that must not hide the test's own
        // result.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the screen's views exist and its start-up work
        // has run before the test touches it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The intent of the next screen of that type the activity starts, waiting for it up to ms. */
    private static Intent started(Activity from, Class<?> type, long ms) {
        // The one-element array lets the lambda hand its match back. getNextStartedActivity
        // removes each intent it returns, so any earlier intent of another type is dropped while
        // polling.
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }, ms);
        // The result of await is not checked; a timeout shows up here instead, as an assertion
        // naming the screen that never started.
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    /** The state an earlier first run leaves (policy accepted, permissions granted, China chosen), then the app's start. */
    private AccountLoginActivity startToLogin() {
        // Granting these permissions and writing the preferences must come before FirstActivity is
        // built, so that its start-up sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT");
        DemoApplication app = DemoApplication.getInstance();
        app.saveValueBySharedPreferences("IS_FIRST_POLICY", 1);
        app.saveValueBySharedPreferences("SELECT_AREA_INFO_areaName", "中国");
        app.saveValueBySharedPreferences("SELECT_AREA_INFO_code", "86");
        app.saveValueBySharedPreferences("SELECT_AREA_INFO_domainAbbreviation", "CN");
        FirstActivity first = open(FirstActivity.class, new Intent());
        // The login screen is built from the exact intent FirstActivity started, so any extras
        // FirstActivity adds reach it.
        return open(AccountLoginActivity.class, started(first, AccountLoginActivity.class, 5000));
    }

    /** An account made on the account server directly (a precondition, not the job under test). */
    private static void serverAccount(String id, String type, String pwd) throws Exception {
        // A code must be requested before registering, because Accounts.lastSmsCode(id) only has a
        // value once getSmsCode has run for that id.
        call("getSmsCode", "userID", id, "sendType", "register", "userType", type);
        call("userRegisterToCode", "userID", id, "userPswd", pwd, "userType", type, "smsCode", Accounts.lastSmsCode(id));
        assertTrue(Accounts.userExists(id));
    }

    private static void call(String path, String... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // kv is read as key/value pairs: keys go in as given and values are URL-encoded as
            // UTF-8. For example, ("a","1","b","x y") gives "?a=1&b=x+y". The array length must be
            // even, or the i + 1 access runs past the end.
            q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // The request path is the server's base URL plus /server/apiv2/ and the call name.
        HttpURLConnection c = (HttpURLConnection) new URL(StandinServer.shared().getServerUrl() + "/server/apiv2/" + path + q).openConnection();
        // Opening the stream sends the request; an error status makes getInputStream throw, so a
        // failed precondition fails the test. The body is read to its end and then discarded.
        try (InputStream in = c.getInputStream()) {
            while (in.read() >= 0) ;
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The 100 ms settle lets handlers that the click posts run before the caller checks anything.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle(100);
    }

    /** Every text the screen's loading dialog shows, in order. */
    private static List<String> loadingTexts(BaseActivity a) {
        // Attach this before the action: the watcher only sees texts set after it is added. The
        // returned list keeps filling as the dialog's status changes.
        List<String> seen = new ArrayList<>();
        ((TextView) a.getLoadingDialog().findViewById(R.id.tvLoadingStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
            public void onTextChanged(CharSequence s, int st, int b, int c) { }
            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });
        return seen;
    }

    /**
     * Returns the most recent toast's text, or null while none has been shown.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginWithPhoneGoesThroughThreeStagesToMain() throws Exception {
        // Each test gets its own number, so an account left on the server by an earlier test
        // cannot change the result.
        String phone = freshPhone("139");
        serverAccount(phone, "phone", "secret123");
        AccountLoginActivity login = startToLogin();
        List<String> stages = loadingTexts(login);
        // The agreement box must be ticked, or the login stops at the agreement toast, as the next
        // test shows.
        click(login, R.id.cbSureServer);
        type(login, R.id.edPhone, phone);
        type(login, R.id.edPwd, "secret123");
        // This uses performClick without settle, so the back press below reaches the loading
        // dialog while the login is still running.
        login.findViewById(R.id.btnLogin).performClick();
        login.getLoadingDialog().onBackPressed();                  // back during login leaves it running
        assertTrue(login.getLoadingDialog().isShowing());

        // Reaching the main screen can take several server and cloud round trips, so the wait is
        // 10 s.
        started(login, MainActivity.class, 10000);
        assertTrue(login.isFinishing());
        // The stages must appear in order: logging in first at index 0, then connecting, then
        // verifying. The whole list is the message when the check fails.
        assertEquals(stages.toString(), 0, stages.indexOf(str(R.string.zhengzai_denglu)));
        assertTrue(stages.indexOf(str(R.string.zhengzai_lianjie)) > 0);
        assertTrue(stages.indexOf(str(R.string.zhengzai_yanzheng)) > stages.indexOf(str(R.string.zhengzai_lianjie)));
        // the phone id goes out padded to 16 characters; the cloud session is that account's
        assertEquals(phone + "00000", Accounts.userIdForToken(BaseServiceData.strUserLoginToken));
        assertEquals(phone + "00000", IoTCloud.currentUser());
    }

    /** Logs in on the login screen; the main screen the app opens. */
    private MainActivity logIn(AccountLoginActivity login, String phone, String pwd) {
        // Clicking toggles the box, so it is only clicked when unchecked. Clicking it
        // unconditionally would untick a box an earlier step had ticked.
        if (!((CheckBox) login.findViewById(R.id.cbSureServer)).isChecked()) click(login, R.id.cbSureServer);
        type(login, R.id.edPhone, phone);
        type(login, R.id.edPwd, pwd);
        click(login, R.id.btnLogin);
        // The main screen is built from the intent the login screen started and is registered in
        // opened for teardown.
        return open(MainActivity.class, started(login, MainActivity.class, 10000));
    }

    /** The account tab of the main screen, with its menu open. */
    private static Dialog accountMenu(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.llFragmentTabBar)).getChildAt(2).performClick();
        // The settle lets the account tab's content appear before my_userinfo is looked up on the
        // main screen.
        settle(200);
        click(main, R.id.my_userinfo);
        // The menu the click opens is taken as the most recent dialog.
        return ShadowDialog.getLatestDialog();
    }

    // ---- WeChat's part: the app installed, the answer handed over through its SDK channel ----

    /** WeChat's signing certificate, as the SDK checks it before it sends a request. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * The installed package carries the expected name and certificate. After the tap, the next
     * started intent must be the one sent to WeChat. Its extras are rebuilt into a SendAuth.Req so
     * tests can read the scope and state the app asked for.
     */
    private static SendAuth.Req weChatReceivesRequest(AccountLoginActivity login) {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        click(login, R.id.imgWeixin);
        // This takes the very next started intent, so nothing else may be queued between the tap
        // and this line.
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        return new SendAuth.Req(toWeChat.getExtras());
    }

    /**
     * Builds an answer shaped like one from the WeChat app. It echoes the request's state, sends
     * it through MMessageActV2 to this app's package, and opens WXEntryActivity from the intent
     * that the send produces, so the app's own answer handling runs.
     */
    private WXEntryActivity weChatAnswers(SendAuth.Req req, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The answer must carry the request's state unchanged.
        resp.state = req.state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=" + DemoApplication.WX_APP_ID;
        args.bundle = bundle;
        // send() returns false if the message was not sent; the test stops here in that case.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Opening the entry screen is what delivers the answer; its toast and finish are checked
        // by the callers.
        return open(WXEntryActivity.class, answer);
    }

    @Test
    public void loginScreenChecksAgreementShowsServersReasonAndTogglesPassword() throws Exception {
        String phone = freshPhone("138");
        serverAccount(phone, "phone", "rightpass1");
        AccountLoginActivity login = startToLogin();
        type(login, R.id.edPhone, phone);
        type(login, R.id.edPwd, "wrongpass1");
        click(login, R.id.btnLogin);
        // Without the agreement box the login only shows the reading prompt.
        assertTrue(await(() -> str(R.string.yuedu_xieyi).equals(toast()), 2000));

        click(login, R.id.cbSureServer);
        click(login, R.id.btnLogin);
        String wrong = str(R.string.denglu_shibai) + "122" + str(R.string.yonghuming_mima);
        assertTrue(toast(), await(() -> wrong.equals(toast()), 5000));
        type(login, R.id.edPhone, freshPhone("137"));
        click(login, R.id.btnLogin);
        String unknown = str(R.string.denglu_shibai) + "107" + str(R.string.yonghu_bucunzai);
        assertTrue(toast(), await(() -> unknown.equals(toast()), 5000));
        // After both failures the login screen stays open and has started nothing.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        EditText pwd = login.findViewById(R.id.edPwd);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The eye icon shows the password; a second tap masks it again.
        click(login, R.id.imgCheckPwd);
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, R.id.imgCheckPwd);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void registerByEmailAfterAreaChoiceLogsInToMain() {
        AccountLoginActivity login = startToLogin();
        click(login, R.id.tvRegister);
        AccountRegisterActivity reg = open(AccountRegisterActivity.class, started(login, AccountRegisterActivity.class, 2000));
        assertEquals(str(R.string.shuru_haoma), ((EditText) reg.findViewById(R.id.edPhone)).getHint().toString());

        click(reg, R.id.llselectRegion);
        Intent pick = started(reg, SelectCountryListActivity.class, 2000);
        SelectCountryListActivity areas = open(SelectCountryListActivity.class, pick);
        ListView list = areas.findViewById(R.id.lvCountry);
        assertTrue(await(() -> list.getCount() > 0, 3000));
        // This keeps the last row whose code is "65"; it stays -1 if the list has no such row.
        int sg = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("65".equals(((IoTSmart.Country) list.getItemAtPosition(i)).code)) sg = i;
        }
        list.performItemClick(null, sg, sg);
        // The picker runs under its own controller, so its result is handed to the registration
        // screen by hand.
        shadowOf(reg).receiveResult(pick, shadowOf(areas).getResultCode(), shadowOf(areas).getResultIntent());
        assertEquals(str(R.string.youxiang_hao), ((EditText) reg.findViewById(R.id.edPhone)).getHint().toString());

        String mail = "u" + SEQ.incrementAndGet() + "@example.com";
        // "u@example" has no domain ending and is refused with the e-mail prompt before any code
        // is sent.
        type(reg, R.id.edPhone, "u@example");
        click(reg, R.id.tvGetAuthCode);
        assertTrue(await(() -> str(R.string.youxiang_hao).equals(toast()), 2000));
        type(reg, R.id.edPhone, mail);
        click(reg, R.id.tvGetAuthCode);
        TextView getCode = reg.findViewById(R.id.tvGetAuthCode);
        // After a code is sent, the button counts down from 60 s.
        assertTrue(await(() -> getCode.getText().toString().equals(str(R.string.chonxin_huoqu) + "(60S)"), 5000));
        // The main looper's clock moves 61 s forward, one second past the countdown, so the button
        // text returns to its starting label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(str(R.string.huoqu_yanzheng), getCode.getText().toString());

        type(reg, R.id.edAuthCode, Accounts.lastSmsCode(mail));
        // "short7c" has seven characters and is refused; "eightch8" has eight and goes through.
        type(reg, R.id.edPwd, "short7c");
        click(reg, R.id.cbSureServer);
        click(reg, R.id.btnRegister);
        assertTrue(await(() -> str(R.string.ba_shi).equals(toast()), 2000));
        type(reg, R.id.edPwd, "eightch8");
        click(reg, R.id.btnRegister);
        started(reg, MainActivity.class, 10000);
        assertTrue(Accounts.userExists(mail));
        // The token's user id starts with the address, since the server adds padding after the id.
        assertTrue(Accounts.userIdForToken(BaseServiceData.strUserLoginToken).startsWith(mail));
    }

    @Test
    public void registerChecksPhonePatternAndExistingAccount() throws Exception {
        String taken = freshPhone("136");
        serverAccount(taken, "phone", "password1");
        AccountLoginActivity login = startToLogin();
        click(login, R.id.tvRegister);
        AccountRegisterActivity reg = open(AccountRegisterActivity.class, started(login, AccountRegisterActivity.class, 2000));
        // Refused numbers: ten digits, an 11-digit number starting 128, and twelve digits. For
        // each one, no code is sent to the server.
        for (String bad : new String[]{"1391234567", "12812345678", "139123456789"}) {
            // Clearing toasts makes sure each number's check sees its own prompt and not the one
            // left by the previous number.
            ShadowToast.reset();
            type(reg, R.id.edPhone, bad);
            click(reg, R.id.tvGetAuthCode);
            assertTrue(bad, await(() -> str(R.string.shuru_haoma).equals(toast()), 2000));
            assertNull(Accounts.lastSmsCode(bad));
        }
        type(reg, R.id.edPhone, taken);
        click(reg, R.id.tvGetAuthCode);
        assertTrue(toast(), await(() -> str(R.string.zhanghao_yiyou).equals(toast()), 5000));
        // For a taken number no countdown starts; the button keeps its label.
        assertEquals(str(R.string.huoqu_yanzheng), ((TextView) reg.findViewById(R.id.tvGetAuthCode)).getText().toString());
        // Accepted numbers: an 11-digit one starting 199, and the same form with an "86" prefix
        // (13 characters).
        for (String good : new String[]{freshPhone("199"), "86" + freshPhone("166")}) {
            type(reg, R.id.edPhone, good);
            click(reg, R.id.tvGetAuthCode);
            assertTrue(good, await(() -> Accounts.lastSmsCode(good) != null, 5000));
        }
    }

    @Test
    public void forgottenPasswordSetsNewOneAndFillsLogin() throws Exception {
        String phone = freshPhone("191");
        serverAccount(phone, "phone", "oldpass12");
        AccountLoginActivity login = startToLogin();
        click(login, R.id.tvForgetPwd);
        Intent forgetIntent = started(login, AccountForgetActivity.class, 2000);
        AccountForgetActivity forget = open(AccountForgetActivity.class, forgetIntent);
        // "abc" as the account is refused before any server call. An unregistered number is
        // refused by the server, and its toast carries a "0:" prefix.
        type(forget, R.id.edPhone, "abc");
        type(forget, R.id.edPwd, "newpass12");
        click(forget, R.id.btnConfirm);
        assertTrue(toast(), await(() -> str(R.string.zhanghao_cuowu).equals(toast()), 5000));
        type(forget, R.id.edPhone, freshPhone("195"));
        click(forget, R.id.tvGetAuthCode);
        assertTrue(toast(), await(() -> ("0:" + str(R.string.zhanghao_cuowu)).equals(toast()), 5000));

        type(forget, R.id.edPhone, phone);
        click(forget, R.id.tvGetAuthCode);
        TextView getCode = forget.findViewById(R.id.tvGetAuthCode);
        assertTrue(toast(), await(() -> getCode.getText().toString().equals(str(R.string.chonxin_huoqu) + "(60S)"), 5000));
        type(forget, R.id.edAuthCode, Accounts.lastSmsCode(phone));
        click(forget, R.id.btnConfirm);
        // The screen finishes after the password is changed; its result is then fed back to the
        // login screen by hand.
        assertTrue(toast(), await(forget::isFinishing, 5000));
        assertEquals(str(R.string.zhaohui_chenggong), toast());
        shadowOf(login).receiveResult(forgetIntent, shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());
        // The login field is filled with the phone from the returned result.
        assertEquals(phone, ((EditText) login.findViewById(R.id.edPhone)).getText().toString());

        // Logging in with the new password shows that the change reached the server.
        logIn(login, phone, "newpass12");
    }

    @Test
    public void weChatLoginOfUnboundAccountOpensBinding() {
        AccountLoginActivity login = startToLogin();
        click(login, R.id.cbSureServer);
        SendAuth.Req req = weChatReceivesRequest(login);
        // The app asks WeChat for the user-info scope.
        assertEquals("snsapi_userinfo", req.scope);

        // A cancelled answer and a refused answer each show their own toast.
        weChatAnswers(req, BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals(str(R.string.quxiao_caozuo), toast());
        weChatAnswers(req, BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals(str(R.string.jujue_caozuo), toast());

        // A good answer carries a code that is unique in this run, so every exchange on the server
        // side is new.
        WXEntryActivity entry = weChatAnswers(req, BaseResp.ErrCode.ERR_OK, "code" + SEQ.incrementAndGet());
        assertEquals(str(R.string.shouquan_chenggong), toast());
        assertTrue(entry.isFinishing());
        // An account with no bound phone is sent to the binding screen, carrying the token info
        // and its openid.
        Intent bind = started(login, AccountBindPhoneActivity.class, 10000);
        ResultWXTokenInfo info = (ResultWXTokenInfo) bind.getSerializableExtra("resultWXTokenInfo");
        assertEquals(info.getOpenid(), bind.getStringExtra("openid"));
        // The login screen stays open underneath binding.
        assertFalse(login.isFinishing());
    }

    @Test
    public void bindingPhoneToWeChatLogsInAndClosesLogin() {
        AccountLoginActivity login = startToLogin();
        click(login, R.id.cbSureServer);
        String code = "code" + SEQ.incrementAndGet();
        weChatAnswers(weChatReceivesRequest(login), BaseResp.ErrCode.ERR_OK, code);
        AccountBindPhoneActivity bind = open(AccountBindPhoneActivity.class, started(login, AccountBindPhoneActivity.class, 10000));

        // Binding with empty fields only shows the phone prompt.
        click(bind, R.id.btnBind);
        assertEquals(str(R.string.weixin_shouji), toast());
        String phone = freshPhone("198");
        type(bind, R.id.edPhone, phone);
        // The code "1" was never issued, so the server refuses the bind and the screen stays open.
        type(bind, R.id.edAuthCode, "1");
        click(bind, R.id.btnBind);
        assertTrue(toast(), await(() -> toast().startsWith(str(R.string.denglu_shibai)), 5000));
        assertFalse(bind.isFinishing());
        // The cut number has ten digits and is refused before any code request or bind is sent.
        String bad = phone.substring(1);                 // a digit short: the hint only, nothing sent
        type(bind, R.id.edPhone, bad);
        click(bind, R.id.tvGetAuthCode);
        click(bind, R.id.btnBind);
        settle(500);
        assertEquals(str(R.string.shuru_haoma), toast());
        // The loading dialog never showed for the cut number, because nothing was sent.
        assertFalse(bind.getLoadingDialog().isShowing());
        assertNull(Accounts.lastSmsCode(bad));
        type(bind, R.id.edPhone, phone);
        click(bind, R.id.tvGetAuthCode);
        assertTrue(await(() -> Accounts.lastSmsCode(phone) != null, 5000));
        type(bind, R.id.edAuthCode, Accounts.lastSmsCode(phone));
        click(bind, R.id.btnBind);
        // A good bind logs in and closes both the binding screen and the login screen beneath it.
        started(bind, MainActivity.class, 10000);
        assertTrue(bind.isFinishing());
        assertTrue(login.isFinishing());
        // The cloud session belongs to the bound phone, padded to 16 characters.
        assertEquals(phone + "00000", IoTCloud.currentUser());
    }

    @Test
    public void logoutFromAccountTabKeepsPhoneOnLogin() throws Exception {
        String phone = freshPhone("150");
        serverAccount(phone, "phone", "password8");
        MainActivity main = logIn(startToLogin(), phone, "password8");
        Dialog menu = accountMenu(main);
        // The account tab shows the logged-in phone.
        assertEquals(phone, ((TextView) main.findViewById(R.id.my_username_textview)).getText().toString());
        menu.findViewById(R.id.menu_logout_textview).performClick();
        // Logging out restarts the app from FirstActivity and ends the cloud session.
        Intent restart = started(main, FirstActivity.class, 5000);
        assertTrue(main.isFinishing());
        assertNull(IoTCloud.currentUser());

        FirstActivity first = open(FirstActivity.class, restart);
        AccountLoginActivity login = open(AccountLoginActivity.class, started(first, AccountLoginActivity.class, 5000));
        // The new login screen already holds the phone that just logged out.
        assertEquals(phone, ((EditText) login.findViewById(R.id.edPhone)).getText().toString());
    }

    @Test
    public void accountDeletionAfterRandomNumberRemovesAccount() throws Exception {
        String phone = freshPhone("151");
        serverAccount(phone, "phone", "password8");
        MainActivity main = logIn(startToLogin(), phone, "password8");
        // Deleting the account asks the user to type back a number shown in a dialog.
        accountMenu(main).findViewById(R.id.tvCloseAccount).performClick();
        settle(100);
        Dialog check = ShadowDialog.getLatestDialog();
        // The number is copied from the dialog's label into its input field, as the user would
        // type it.
        String number = ((TextView) check.findViewById(R.id.tvRandomNumber)).getText().toString();
        ((EditText) check.findViewById(R.id.etRandomNumber)).setText(number);
        check.findViewById(R.id.confirm_btn).performClick();

        Intent restart = started(main, FirstActivity.class, 10000);
        assertFalse(Accounts.userExists(phone));
        assertNull(IoTCloud.currentUser());
        FirstActivity first = open(FirstActivity.class, restart);
        AccountLoginActivity login = open(AccountLoginActivity.class, started(first, AccountLoginActivity.class, 5000));
        // Only the password is typed: the login screen keeps the deleted phone. The server answers
        // 107, unknown user.
        type(login, R.id.edPwd, "password8");
        click(login, R.id.btnLogin);
        String unknown = str(R.string.denglu_shibai) + "107" + str(R.string.yonghu_bucunzai);
        assertTrue(toast(), await(() -> unknown.equals(toast()), 5000));
    }

    @Test
    public void termsOpenFromLoginRegisterAndAccountTab() throws Exception {
        AccountLoginActivity login = startToLogin();
        // Opening the terms from the login screen leaves the agreement box ticked.
        click(login, R.id.tvServerInfo);
        started(login, ServerInfoActivity.class, 2000);
        assertTrue(((CheckBox) login.findViewById(R.id.cbSureServer)).isChecked());
        click(login, R.id.tvRegister);
        AccountRegisterActivity reg = open(AccountRegisterActivity.class, started(login, AccountRegisterActivity.class, 2000));
        click(reg, R.id.tvServerInfo);
        started(reg, ServerInfoActivity.class, 2000);

        String phone = freshPhone("152");
        serverAccount(phone, "phone", "password8");
        // The login goes through the screen that opened the terms, with the box already ticked.
        MainActivity main = logIn(login, phone, "password8");
        ((ViewGroup) main.findViewById(R.id.llFragmentTabBar)).getChildAt(2).performClick();
        // The settle lets the account tab's content appear before rlPrivacy is looked up.
        settle(200);
        click(main, R.id.rlPrivacy);
        started(main, ServerInfoActivity.class, 2000);
    }
}
