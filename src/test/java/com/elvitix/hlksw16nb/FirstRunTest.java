/*
 * Drives FirstActivity through Robolectric for each first-run branch: the privacy dialog, the
 * permission request handled by PermissionsActivity, the area list, and automatic login from saved
 * credentials. Each test first sets the app's saved preferences and granted permissions
 * (laterLaunch, savePhoneLogin), then launches FirstActivity and waits for the screen it starts.
 * Results of child screens are handed back by hand with receiveResult under the intent
 * FirstActivity sent. Login tests register accounts with HTTP requests to the server named by the
 * sw16.server system property. Whether the SDK was initialised is read from the language it
 * reports.
 */
package com.elvitix.hlksw16nb;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.iot.aep.sdk.IoTSmart;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.page.ilopmain.FirstActivity;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.aliyun.iot.ilop.demo.page.ilopmain.PermissionsActivity;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.data.ResultWXTokenInfo;
import com.aliyun.iot.sw16nb.loginInfo.AccountLoginActivity;
import com.aliyun.iot.sw16nb.loginInfo.AccountRegisterActivity;
import com.aliyun.iot.sw16nb.loginInfo.SelectCountryListActivity;
import com.aliyun.iot.sw16nb.loginInfo.ServerInfoActivity;
import com.aliyun.standin.IoTCloud;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run from FirstActivity: privacy consent, permission gate, area choice, automatic login. */
public class FirstRunTest extends AppTestBase {

    /**
     * The permissions PermissionsActivity must request, in this order; answerPermissions compares
     * the requested array against this list exactly, so adding or reordering one in the app breaks
     * the permission tests. laterLaunch grants all of them to skip the gate.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Counter for unique phone numbers, seeded from the clock so repeated runs against the same
     * server register new accounts; aPickedAreaIsSavedAndApplied also reads it to choose a list
     * row.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

    private static DemoApplication app() {
        return DemoApplication.getInstance();
    }

    /**
     * Opens the app's preference file directly, for tests that must check that a key exists and
     * not only its value.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("SW16A", 0);
    }

    /**
     * Builds "139" plus eight digits; e.g. counter 4217 gives 13900004217. The modulo keeps the
     * suffix at eight digits even if the counter passes 99999999.
     */
    private static String freshPhone() {
        return String.format("139%08d", SEQ.incrementAndGet() % 100000000);
    }

    /** A later launch: policy accepted, permissions granted, optionally an area chosen. */
    private static void laterLaunch(boolean withArea) {
        app().saveValueBySharedPreferences("IS_FIRST_POLICY", 1);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // Both area keys are written; the login tests need the domain abbreviation as well, while
        // grantedPermissionsGoOn shows the name alone already skips the area list.
        if (withArea) {
            app().saveValueBySharedPreferences("SELECT_AREA_INFO_areaName", "新加坡");
            app().saveValueBySharedPreferences("SELECT_AREA_INFO_domainAbbreviation", "SG");
        }
    }

    /** The SDK's language shows whether initSDK ran: it picks en-US for the test's English locale. */
    private static void sdkInChinese() {
        // Sets a language the app would not pick under the test's English locale, so
        // sdkInitialised only turns true once initSDK has changed it.
        IoTSmart.setLanguage("zh-CN");
    }

    private static boolean sdkInitialised() {
        // True when IoTCloud.text yields its English variant, that is after initSDK replaced the
        // zh-CN set by sdkInChinese.
        return IoTCloud.text("zh", "en").equals("en");
    }

    private static FirstActivity launch() {
        // setup() runs create, start, resume and visible, so the launch's timers and dialogs are
        // already scheduled when this returns.
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    /** Runs the app until it starts the next screen (the launch's timer runs in real time). */
    private static Intent awaitStarted(Activity activity) {
        // A one-element array lets the polling lambda keep the intent it found; the check itself
        // fetches the intent, so it is taken from the queue only once.
        Intent[] out = new Intent[1];
        assertTrue("no screen started", await(() -> (out[0] = nextStarted(activity)) != null, 15000));
        return out[0];
    }

    private static Dialog awaitDialog(String title) {
        // Waits up to 3 s for a dialog text equal to the title, then returns the latest dialog,
        // taking it to be the one just matched.
        assertTrue("dialog " + title, await(() -> dialogTexts().contains(title), 3000));
        return ShadowDialog.getLatestDialog();
    }

    private static void assertOpens(Intent intent, Class<?> screen) {
        // Compares class names, since the intent's component names the screen that would open.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** A request to the account server stand-in; answers its JSON text. */
    private static String server(String path, String... params) throws Exception {
        // Builds base + "/server/apiv2/" + path + "?" and each name=value pair URL-encoded,
        // leaving a trailing '&'; e.g. ("userRegister", "userID", "139…", "password", "pw") gives
        // …/userRegister?userID=139…&password=pw&. params must come in pairs, or the loop reads
        // past the end.
        StringBuilder url = new StringBuilder(System.getProperty("sw16.server")).append("/server/apiv2/").append(path).append('?');
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; an empty body
            // makes next() throw.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static void savePhoneLogin(String phone, String pwd) {
        // Writes the three keys a saved phone login consists of; the password is stored as given
        // so a wrong one can be tested.
        app().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "SHARED_LOGIN_TYPE_PHONE");
        app().saveValueBySharedPreferences("SHARED_USER_PHONE", phone);
        app().saveValueBySharedPreferences("SHARED_USER_PWD", pwd);
    }

    private static String padded(String phone) {
        // Accounts are registered and identified in this 16-character form, the phone padded with
        // zeros; e.g. 13900004217 becomes 1390000421700000. Longer input is cut to 16.
        return (phone + "0000000000000000").substring(0, 16);
    }

    // ---- 1. privacy consent ----

    @Test
    public void agreeingToThePolicyStoresItAndGoesOnToThePermissions() {
        // The SDK starts in Chinese so the final check proves accepting ran initSDK.
        sdkInChinese();
        // Taken before the launch, to check the consent dialog appears no sooner than half a
        // second later.
        long start = System.currentTimeMillis();
        FirstActivity first = launch();
        Dialog dialog = awaitDialog(app().getString(R.string.shouci_yuedu));
        assertTrue("the dialog waits half a second", System.currentTimeMillis() - start >= 500);
        dialog.findViewById(R.id.confirm_btn).performClick();

        // The accepted policy is stored as 1; later launches use it to skip the dialog.
        assertEquals(1, (int) app().getIntegerBySharedPreferences("IS_FIRST_POLICY"));
        assertTrue(sdkInitialised());
        assertOpens(awaitStarted(first), PermissionsActivity.class);
    }

    @Test
    public void decliningTwiceStoresZeroAndCloses_privacyLinksOpenTheTerms() {
        FirstActivity first = launch();
        Dialog dialog = awaitDialog(app().getString(R.string.shouci_yuedu));
        // The privacy link opens ServerInfoActivity without closing the dialog, so the same dialog
        // can be declined next.
        dialog.findViewById(R.id.tvPrivacy).performClick();
        assertOpens(nextStarted(first), ServerInfoActivity.class);
        dialog.findViewById(R.id.cancel_btn).performClick();

        // The first decline brings a second, differently titled dialog; only declining that one
        // ends the launch.
        Dialog second = awaitDialog(app().getString(R.string.zaici_yuedu));
        second.findViewById(R.id.tvPrivacy).performClick();
        assertOpens(nextStarted(first), ServerInfoActivity.class);
        second.findViewById(R.id.cancel_btn).performClick();

        // Checks the key exists so the 0 below is a stored value, not an absent one.
        assertTrue(prefs().contains("IS_FIRST_POLICY"));
        assertEquals(0, (int) app().getIntegerBySharedPreferences("IS_FIRST_POLICY"));
        assertTrue(first.isFinishing());
        assertNull(nextStarted(first));
    }

    // ---- 2. permission gate ----

    /** Answers the system's permission request in PermissionsActivity and hands its result to FirstActivity. */
    private static void answerPermissions(FirstActivity first, Intent request, boolean grant) {
        // Starts PermissionsActivity with the intent FirstActivity sent, so it sees the extras the
        // app passed.
        PermissionsActivity ask = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked));
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Grants in the shadow too, so a later permission check agrees with the result array.
        if (grant) shadowOf(app()).grantPermissions(asked);
        // Request code 0 is passed directly; the activity must finish after handling the answer.
        ask.onRequestPermissionsResult(0, asked, results);
        assertTrue(ask.isFinishing());
        // Hands the child's result code back to FirstActivity under the original request intent,
        // with no data intent.
        shadowOf(first).receiveResult(request, shadowOf(ask).getResultCode(), null);
    }

    @Test
    public void refusedPermissionsCloseTheAppWithTheMessage() {
        // Policy accepted but no permission granted, so the launch goes straight to
        // PermissionsActivity.
        app().saveValueBySharedPreferences("IS_FIRST_POLICY", 1);
        FirstActivity first = launch();
        Intent request = awaitStarted(first);
        assertOpens(request, PermissionsActivity.class);

        answerPermissions(first, request, false);
        assertEquals("缺少主要权限, 无法运行！", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());
    }

    @Test
    public void grantedPermissionsGoOn() {
        app().saveValueBySharedPreferences("IS_FIRST_POLICY", 1);
        // An area name is stored so that, once permissions are granted, the launch skips the area
        // list and opens login.
        app().saveValueBySharedPreferences("SELECT_AREA_INFO_areaName", "新加坡");
        sdkInChinese();
        FirstActivity first = launch();
        Intent request = awaitStarted(first);
        assertOpens(request, PermissionsActivity.class);

        answerPermissions(first, request, true);
        assertOpens(awaitStarted(first), AccountLoginActivity.class);
        assertTrue("the SDK is initialised before going on", sdkInitialised());
    }

    // ---- 3. area choice ----

    @Test
    public void aPickedAreaIsSavedAndApplied() throws Exception {
        // No area saved, so after the policy and permission gates the launch asks for one.
        laterLaunch(false);
        FirstActivity first = launch();
        Intent request = awaitStarted(first);
        assertOpens(request, SelectCountryListActivity.class);

        SelectCountryListActivity list = Robolectric.buildActivity(SelectCountryListActivity.class, request).setup().get();
        ListView lv = list.findViewById(R.id.lvCountry);
        // The country list fills after setup; wait until it has rows.
        assertTrue(await(() -> lv.getAdapter().getCount() > 0, 3000));
        // The row comes from the counter so different runs exercise different countries; e.g.
        // counter 4217 with 50 rows picks row 17.
        int pos = SEQ.get() % lv.getAdapter().getCount();
        IoTSmart.Country pick = (IoTSmart.Country) lv.getAdapter().getItem(pos);
        // getView builds the row view the click needs; position and id are both the row index.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // The list's result intent carries the pick back to FirstActivity.
        shadowOf(first).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Gives the launch time to save the area and start the next screen.
        settle(300);

        assertEquals(pick.domainAbbreviation, app().getValueBySharedPreferences("SELECT_AREA_INFO_domainAbbreviation"));
        Intent next = nextStarted(first);
        assertOpens(next, AccountLoginActivity.class);
        // A second start here would mean the result was handled twice.
        assertNull("the next screen opens once", nextStarted(first));
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class, next).setup().get();
        login.findViewById(R.id.tvRegister).performClick();     // the register screen shows the area
        // The register screen shows the saved area name, so this checks the name was stored along
        // with the abbreviation.
        Activity register = Robolectric.buildActivity(AccountRegisterActivity.class, nextStarted(login)).setup().get();
        assertEquals(pick.areaName, ((TextView) register.findViewById(R.id.tvRegion)).getText().toString());
    }

    @Test
    public void leavingTheAreaListWithoutAPickClosesTheApp() {
        laterLaunch(false);
        FirstActivity first = launch();
        Intent request = awaitStarted(first);
        assertOpens(request, SelectCountryListActivity.class);

        SelectCountryListActivity list = Robolectric.buildActivity(SelectCountryListActivity.class, request).setup().get();
        // The back arrow leaves without a pick; whatever code and intent it set are handed to
        // FirstActivity like a pick.
        list.findViewById(R.id.imgBack).performClick();
        shadowOf(first).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        settle(300);

        assertTrue(first.isFinishing());
        assertNull(nextStarted(first));
    }

    // ---- 4. automatic login ----

    @Test
    public void aSavedPhoneLoginSignsInEverywhereAndOpensMain() throws Exception {
        String phone = freshPhone();
        // Registers the padded phone; the reply must contain "true" for the account to exist.
        assertTrue(server("userRegister", "userID", padded(phone), "password", "pw" + phone).contains("true"));
        laterLaunch(true);
        // The saved phone is the short form, while the cloud user checked below is the padded one.
        savePhoneLogin(phone, "pw" + phone);

        FirstActivity first = launch();
        assertOpens(awaitStarted(first), MainActivity.class);
        assertEquals(padded(phone), IoTCloud.currentUser());
        // The helper's login status must be 0x11, the value the message ties to relay and cloud
        // both being signed in.
        assertEquals("relay and cloud signed in", 0x11, AccountLoginHelper.Companion.getInstance().getINowLoginStatus());
    }

    @Test
    public void aWrongSavedPasswordOpensTheLoginScreenWithThePhone() throws Exception {
        String phone = freshPhone();
        // Registered with "right" while "wrong" is saved, so the automatic login fails at the
        // server.
        server("userRegister", "userID", padded(phone), "password", "right");
        laterLaunch(true);
        savePhoneLogin(phone, "wrong");

        FirstActivity first = launch();
        Intent login = awaitStarted(first);
        assertOpens(login, AccountLoginActivity.class);
        // The failure toast is only checked for containing 122.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("122"));
        // The rejected saved password is cleared.
        assertEquals("", app().getValueBySharedPreferences("SHARED_USER_PWD"));
        AccountLoginActivity screen = Robolectric.buildActivity(AccountLoginActivity.class, login).setup().get();
        // The login screen is prefilled with the short saved phone.
        assertEquals(phone, ((EditText) screen.findViewById(R.id.edPhone)).getText().toString());
    }

    @Test
    public void aSavedWeChatLoginUsesTheSavedToken() throws Exception {
        String phone = freshPhone();
        String openid = "oWX" + phone;
        // Binding a WeChat openid needs an SMS code: one is requested for the padded phone, then
        // read back with Accounts.lastSmsCode to bind openid and unionid to that account.
        server("getSmsCode", "userID", padded(phone), "sendType", "wxBind", "userType", "phone");
        server("wxBindUserId", "openid", openid, "unionid", "u" + openid, "userID", padded(phone),
                "smsCode", Accounts.lastSmsCode(phone), "userType", "phone");
        laterLaunch(true);
        // A token record whose openid and unionid match the bound ones, saved below as the app's
        // WeChat login.
        ResultWXTokenInfo info = new Gson().fromJson("{\"access_token\":\"at\",\"expires_in\":7200,\"openid\":\"" + openid
                + "\",\"unionid\":\"u" + openid + "\"}", ResultWXTokenInfo.class);
        app().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "SHARED_LOGIN_TYPE_WX");
        // Stored as the text of the record's JSON object; "" + forces the string conversion.
        app().saveValueBySharedPreferences("SHARED_WX_USERINFO", "" + info.getJSONObjectInfo());

        FirstActivity first = launch();
        assertOpens(awaitStarted(first), MainActivity.class);
        assertEquals(padded(phone), IoTCloud.currentUser());
        // After a WeChat login the app stores the phone's first eight digits plus "-WX" under this
        // key; e.g. 13900004217 gives 13900004-WX.
        assertEquals(phone.substring(0, 8) + "-WX", app().getValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone"));
    }

    @Test
    public void withNothingSavedALaterLaunchSkipsTheDialogsAndOpensTheLoginScreen() {
        // Policy, permissions and area are set, but no login type is saved.
        laterLaunch(true);
        FirstActivity first = launch();
        Intent login = awaitStarted(first);
        assertOpens(login, AccountLoginActivity.class);
        // The login screen gets an empty strPhone extra, not a missing one.
        assertEquals("", login.getStringExtra("strPhone"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
