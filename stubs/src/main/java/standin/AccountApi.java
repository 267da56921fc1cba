/*
 * Stand-in for the maker's account and NB device server, its HTTP part: the paths under
 * /server/apiv2/ that HttpUtl calls, with the parameters and answers HttpUtl reads
 * ({"status":bool,"msg":..,"result":..}; addmac answers {"success":bool}). State lives in Accounts;
 * a device's online state comes from RelayBoard.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

class AccountApi implements HttpHandler {

    static final String PATH = "/server/apiv2/";
    /** The shared secret the app mixes into the wxLogin signature. */
    private static final String WX_SIGN_TOKEN = "YOUR_WX_TOKEN";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> q = StandinServer.query(ex);
        JsonObject answer;
        switch (name) {
            case "userlogin": answer = userLogin(q); break;
            case "wxLogin": answer = wxLogin(q); break;
            case "wxBindUserId": answer = wxBindUserId(q); break;
            case "getSmsCode": answer = getSmsCode(q); break;
            case "userRegisterToCode": answer = register(q.get("userID"), q.get("userPswd"), q.get("userType"), q.get("smsCode")); break;
            case "userRegister": answer = register(q.get("userID"), q.get("password"), "phone", null); break;
            case "updateAppUserPwdToCode": answer = updatePwd(q.get("uid"), q.get("userPswd"), q.get("smsCode")); break;
            case "updateAppUserPwd": answer = updatePwd(q.get("uid"), q.get("userPswd"), null); break;
            case "getBindDeviceList": answer = deviceList(q); break;
            case "subscription": answer = subscribe(q); break;
            case "unsubscribeDeviceWithUser": answer = unsubscribe(q); break;
            case "updateMacName": answer = updateMacName(q); break;
            case "editmacName": answer = editMacName(q); break;
            case "updateSortNum": answer = updateSortNum(StandinServer.body(ex)); break;
            case "deleteAppUser": answer = deleteUser(q); break;
            case "addmac": answer = addMac(q); break;
            default:
                StandinServer.send(ex, 404, "{\"status\":false,\"msg\":\"no such path\"}");
                return;
        }
        StandinServer.send(ex, 200, answer.toString());
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.addProperty("msg", "success");
        return o;
    }

    private static JsonObject fail(int result, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("msg", msg);
        o.addProperty("result", result);
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private JsonObject userLogin(Map<String, String> q) {
        Accounts.User u = Accounts.user(q.get("userID"));
        if (empty(q.get("userID")) || u == null) {
            return fail(107, "用户不存在");
        }
        if (u.password == null || !u.password.equals(q.get("userPswd"))) {
            return fail(122, "用户名或密码错误");
        }
        JsonObject o = ok();
        o.addProperty("result", Accounts.newToken(u));
        return o;
    }

    private static JsonObject loginResult(Accounts.User u) {
        JsonObject r = new JsonObject();
        r.addProperty("token", Accounts.newToken(u));
        r.addProperty("userID", u.userId);
        JsonObject o = ok();
        o.add("result", r);
        return o;
    }

    private JsonObject wxLogin(Map<String, String> q) {
        String[] parts = {q.getOrDefault("timestamp", ""), q.getOrDefault("nonce", ""), WX_SIGN_TOKEN};
        Arrays.sort(parts);
        if (empty(q.get("signature")) || !q.get("signature").equalsIgnoreCase(sha1(String.join("", parts)))) {
            return fail(101, "签名错误");
        }
        if (empty(q.get("openid"))) {
            return fail(109, "参数错误");
        }
        Accounts.User u = Accounts.userByOpenid(q.get("openid"));
        if (u == null) {
            return fail(138, "微信未绑定手机号");
        }
        return loginResult(u);
    }

    private JsonObject wxBindUserId(Map<String, String> q) {
        String userId = q.get("userID");
        if (empty(q.get("openid")) || empty(userId)) {
            return fail(109, "参数错误");
        }
        if (!Accounts.useCode(userId, "wxBind", q.get("smsCode"))) {
            return fail(110, "验证码错误");
        }
        Accounts.User u = Accounts.user(userId);
        if (u == null) {
            // The account is made for the WeChat user; it has no password until one is set.
            u = Accounts.addUser(userId, q.getOrDefault("userType", "phone"), null);
        }
        Accounts.bindOpenid(q.get("openid"), u);
        return loginResult(u);
    }

    private JsonObject getSmsCode(Map<String, String> q) {
        String userId = q.get("userID");
        String sendType = q.getOrDefault("sendType", "");
        String userType = q.getOrDefault("userType", "");
        JsonObject o;
        if (empty(userId) || !(userType.equals("phone") || userType.equals("email"))
                || !(sendType.equals("register") || sendType.equals("updatePwd") || sendType.equals("wxBind"))) {
            o = fail(0, "参数错误");
            o.addProperty("result", "109");
        } else if (sendType.equals("register") && Accounts.userExists(userId)) {
            o = fail(0, "账号已存在");
            o.addProperty("result", "226");
        } else if (sendType.equals("updatePwd") && !Accounts.userExists(userId)) {
            o = fail(0, "账号错误");
            o.addProperty("result", "224");
        } else {
            Accounts.issueCode(userId, sendType);
            o = ok();
            o.addProperty("Code", 1);
            o.addProperty("Message", "");
            return o;
        }
        o.addProperty("Message", o.get("msg").getAsString());
        return o;
    }

    private JsonObject register(String userId, String password, String userType, String smsCode) {
        if (empty(userId) || empty(password)) {
            return fail(109, "参数错误");
        }
        if (Accounts.userExists(userId)) {
            return fail(105, "用户已存在");
        }
        if (smsCode != null && !Accounts.useCode(userId, "register", smsCode)) {
            return fail(110, "验证码错误");
        }
        Accounts.addUser(userId, userType == null ? "phone" : userType, password);
        return ok();
    }

    private JsonObject updatePwd(String userId, String password, String smsCode) {
        Accounts.User u = Accounts.user(userId);
        if (empty(userId) || u == null) {
            return fail(107, "用户不存在");
        }
        if (empty(password)) {
            return fail(109, "参数错误");
        }
        if (smsCode != null && !Accounts.useCode(userId, "updatePwd", smsCode)) {
            return fail(110, "验证码错误");
        }
        u.password = password;
        return ok();
    }

    private JsonObject deviceList(Map<String, String> q) {
        Accounts.User u = Accounts.userByToken(q.get("userToken"));
        if (u == null) {
            return fail(102, "登录已失效");
        }
        JsonArray list = new JsonArray();
        for (Accounts.Binding b : Accounts.bindings(u)) {
            JsonObject d = new JsonObject();
            d.addProperty("id", b.id);
            d.addProperty("mac", b.mac);
            d.addProperty("macName", b.macName);
            d.addProperty("sortNum", b.sortNum);
            d.addProperty("status", RelayBoard.of(b.mac).isOnline() ? 1 : 0);
            list.add(d);
        }
        JsonObject o = ok();
        o.add("result", list);
        return o;
    }

    private JsonObject subscribe(Map<String, String> q) {
        Accounts.User u = Accounts.userByToken(q.get("userToken"));
        String mac = q.getOrDefault("deviceID", "");
        if (u == null) {
            return fail(102, "登录已失效");
        }
        if (!Accounts.knownDevice(mac)) {
            return fail(112, "设备不存在");
        }
        if (Accounts.binding(u, mac) != null) {
            return fail(113, "设备已绑定");
        }
        Accounts.bind(u, mac);
        RelayBoard.of(mac);
        return ok();
    }

    private JsonObject unsubscribe(Map<String, String> q) {
        Accounts.User u = Accounts.userByToken(q.get("userToken"));
        if (u == null) {
            return fail(102, "登录已失效");
        }
        Accounts.Binding b = Accounts.binding(u, q.getOrDefault("deviceID", ""));
        if (b == null) {
            return fail(114, "设备未绑定");
        }
        Accounts.unbind(u, b);
        return ok();
    }

    private JsonObject updateMacName(Map<String, String> q) {
        Accounts.User u = Accounts.userByToken(q.get("userToken"));
        if (u == null) {
            return fail(102, "登录已失效");
        }
        Accounts.Binding b;
        try {
            b = Accounts.binding(u, Integer.parseInt(q.getOrDefault("id", "")));
        } catch (NumberFormatException e) {
            b = null;
        }
        if (b == null) {
            return fail(114, "设备未绑定");
        }
        b.macName = q.getOrDefault("macName", "");
        return ok();
    }

    private JsonObject editMacName(Map<String, String> q) {
        Accounts.User u = Accounts.userByToken(q.get("userToken"));
        if (u == null) {
            return fail(102, "登录已失效");
        }
        Accounts.Binding b = Accounts.binding(u, q.getOrDefault("mac", ""));
        if (b == null) {
            return fail(114, "设备未绑定");
        }
        b.macName = q.getOrDefault("macName", "");
        return ok();
    }

    private JsonObject updateSortNum(String body) {
        JsonObject in;
        try {
            in = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(109, "参数错误");
        }
        Accounts.User u = Accounts.userByToken(in.has("userToken") ? in.get("userToken").getAsString() : null);
        if (u == null) {
            return fail(102, "登录已失效");
        }
        if (!in.has("deviceList") || !in.get("deviceList").isJsonArray()) {
            return fail(109, "参数错误");
        }
        for (JsonElement e : in.getAsJsonArray("deviceList")) {
            JsonObject d = e.getAsJsonObject();
            Accounts.Binding b = d.has("id") && d.has("sortNum") ? Accounts.binding(u, d.get("id").getAsInt()) : null;
            if (b != null) {
                b.sortNum = d.get("sortNum").getAsInt();
            }
        }
        return ok();
    }

    private JsonObject deleteUser(Map<String, String> q) {
        Accounts.User u = Accounts.userByToken(q.get("userToken"));
        if (u == null) {
            return fail(102, "登录已失效");
        }
        Accounts.deleteUser(u);
        return ok();
    }

    private JsonObject addMac(Map<String, String> q) {
        JsonObject o = new JsonObject();
        String mac = q.getOrDefault("mac", "").toUpperCase();
        String msg;
        if (Accounts.userByToken(q.get("userToken")) == null) {
            msg = "登录已失效";
        } else if (!"888888".equals(q.get("authCode"))) {
            msg = "授权码错误";
        } else if (mac.length() < 2) {
            msg = "参数错误";
        } else if (!Accounts.addMac(mac)) {
            msg = "设备已存在";
        } else {
            o.addProperty("success", true);
            o.addProperty("msg", mac);
            return o;
        }
        o.addProperty("success", false);
        o.addProperty("msg", msg);
        return o;
    }

    static String sha1(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                s.append(String.format("%02x", b & 0xFF));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
