/*
 * Stand-in for WeChat's sign-in service (/sns/...): exchanges the authorization code the WeChat
 * app hands over for an access token, openid and unionid (one WeChat user per code), refreshes
 * tokens and answers userinfo. Errors use WeChat's {"errcode":..,"errmsg":..} form.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class WeChatApi implements HttpHandler {

    static final String PATH = "/sns/";

    /** access token -> openid, refresh token -> openid, openid -> unionid. */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> unionIds = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> q = StandinServer.query(ex);
        JsonObject answer;
        synchronized (this) {
            switch (name) {
                case "oauth2/access_token": answer = accessToken(q); break;
                case "oauth2/refresh_token": answer = refreshToken(q); break;
                case "userinfo": answer = userInfo(q); break;
                default:
                    StandinServer.send(ex, 404, error(-1, "no such api").toString());
                    return;
            }
        }
        StandinServer.send(ex, 200, answer.toString());
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Any non-empty appid and secret pass here, unlike WeChat, which checks them, and a code is
     * never used up, while WeChat takes each code once.
     */
    private JsonObject accessToken(Map<String, String> q) {
        if (empty(q.get("appid"))) {
            return error(40013, "invalid appid");
        }
        if (empty(q.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        if (!"authorization_code".equals(q.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        if (empty(q.get("code"))) {
            return error(40029, "invalid code");
        }
        String openid = "o" + AccountApi.sha1(q.get("appid") + "/" + q.get("code")).substring(0, 27);
        unionIds.put(openid, "u" + AccountApi.sha1("union/" + q.get("code")).substring(0, 27));
        return tokens(openid);
    }

    private JsonObject tokens(String openid) {
        String access = Accounts.randomHex(24);
        String refresh = Accounts.randomHex(24);
        accessTokens.put(access, openid);
        refreshTokens.put(refresh, openid);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        // Tokens here never expire; WeChat rejects an access token after expires_in seconds.
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", refresh);
        o.addProperty("openid", openid);
        o.addProperty("scope", "snsapi_userinfo");
        o.addProperty("unionid", unionIds.get(openid));
        return o;
    }

    /**
     * grant_type is ignored here; WeChat requires refresh_token.
     */
    private JsonObject refreshToken(Map<String, String> q) {
        String openid = refreshTokens.get(q.get("refresh_token"));
        if (empty(q.get("appid")) || openid == null) {
            return error(40030, "invalid refresh_token");
        }
        return tokens(openid);
    }

    private JsonObject userInfo(Map<String, String> q) {
        String openid = accessTokens.get(q.get("access_token"));
        if (openid == null || !openid.equals(q.get("openid"))) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        JsonObject o = new JsonObject();
        o.addProperty("openid", openid);
        o.addProperty("nickname", "微信用户" + openid.substring(openid.length() - 4));
        o.addProperty("sex", 0);
        o.addProperty("province", "");
        o.addProperty("city", "");
        o.addProperty("country", "");
        o.addProperty("headimgurl", "");
        o.add("privilege", new JsonArray());
        o.addProperty("unionid", unionIds.get(openid));
        return o;
    }
}
