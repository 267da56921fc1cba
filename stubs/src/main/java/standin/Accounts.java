/*
 * Stand-in for the maker's account and NB device server, its state part: users and passwords,
 * the verification codes its SMS/e-mail gateway sends (printed, since nobody receives them here),
 * login tokens, WeChat bindings by openid, and each user's NB device bindings with name and sort
 * order. Static, so the SDK stand-in in the same JVM can map a token back to its user.
 * AccountApi serves it over HTTP under /server/apiv2/.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Accounts {

    static final class User {
        final String userId;
        final String userType;
        String password;
        final List<Binding> bindings = new ArrayList<>();

        User(String userId, String userType, String password) {
            this.userId = userId;
            this.userType = userType;
            this.password = password;
        }
    }

    static final class Binding {
        final int id;
        final String mac;
        String macName = "";
        int sortNum;

        Binding(int id, String mac, int sortNum) {
            this.id = id;
            this.mac = mac;
            this.sortNum = sortNum;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, String> TOKENS = new HashMap<>();
    /** key "userId/sendType" -> code; LAST_CODES userId -> last code issued. */
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Map<String, String> LAST_CODES = new HashMap<>();
    /** WeChat openid -> user id. */
    private static final Map<String, String> WX = new HashMap<>();
    /** Device ids entered with addmac. */
    private static final Set<String> MACS = new HashSet<>();
    private static int nextBindingId = 1;

    private Accounts() {
    }

    /** User id for a userToken the server issued, or null. */
    public static synchronized String userIdForToken(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    /** The verification code last issued for this account (as typed or padded), or null. */
    public static synchronized String lastSmsCode(String userId) {
        return LAST_CODES.get(key(userId));
    }

    /** Whether such an account exists (as typed or padded). */
    public static synchronized boolean userExists(String userId) {
        return userId != null && USERS.containsKey(key(userId));
    }

    /** Account ids are right-padded with '0' to 16 characters, as the app sends them. */
    static String key(String userId) {
        StringBuilder s = new StringBuilder(userId == null ? "" : userId.trim());
        while (s.length() < 16) {
            s.append('0');
        }
        return s.toString();
    }

    static synchronized User user(String userId) {
        return USERS.get(key(userId));
    }

    static synchronized User userByToken(String token) {
        String id = userIdForToken(token);
        return id == null ? null : USERS.get(id);
    }

    static synchronized User addUser(String userId, String userType, String password) {
        User u = new User(key(userId), userType, password);
        USERS.put(u.userId, u);
        return u;
    }

    static synchronized void deleteUser(User u) {
        USERS.remove(u.userId);
        TOKENS.values().removeIf(u.userId::equals);
        WX.values().removeIf(u.userId::equals);
        LAST_CODES.remove(u.userId);
        CODES.keySet().removeIf(k -> k.startsWith(u.userId + "/"));
    }

    static synchronized String newToken(User u) {
        String token = randomHex(16);
        TOKENS.put(token, u.userId);
        return token;
    }

    /** Issues a six-digit code for the account and purpose and prints it for whoever runs the app. */
    static synchronized String issueCode(String userId, String sendType) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(key(userId) + "/" + sendType, code);
        LAST_CODES.put(key(userId), code);
        System.out.println("[standin] verification code for " + userId + " (" + sendType + "): " + code);
        return code;
    }

    /** True once for the right code; the code is used up. */
    static synchronized boolean useCode(String userId, String sendType, String code) {
        String k = key(userId) + "/" + sendType;
        if (code == null || !code.equals(CODES.get(k))) {
            return false;
        }
        CODES.remove(k);
        return true;
    }

    static synchronized User userByOpenid(String openid) {
        String id = WX.get(openid);
        return id == null ? null : USERS.get(id);
    }

    static synchronized void bindOpenid(String openid, User u) {
        WX.put(openid, u.userId);
    }

    static synchronized boolean addMac(String mac) {
        return MACS.add(mac);
    }

    /** A device is known when entered with addmac or when its id is "0" + a 15-digit IMEI. */
    static synchronized boolean knownDevice(String mac) {
        return MACS.contains(mac) || mac.matches("0[0-9]{15}");
    }

    static synchronized Binding bind(User u, String mac) {
        int sort = 0;
        for (Binding b : u.bindings) {
            sort = Math.max(sort, b.sortNum + 1);
        }
        Binding b = new Binding(nextBindingId++, mac, sort);
        u.bindings.add(b);
        return b;
    }

    static synchronized Binding binding(User u, String mac) {
        for (Binding b : u.bindings) {
            if (b.mac.equalsIgnoreCase(mac)) {
                return b;
            }
        }
        return null;
    }

    static synchronized Binding binding(User u, int id) {
        for (Binding b : u.bindings) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    /** The user's bindings ordered by sort number, then id. */
    static synchronized List<Binding> bindings(User u) {
        List<Binding> list = new ArrayList<>(u.bindings);
        list.sort((a, b) -> a.sortNum != b.sortNum ? Integer.compare(a.sortNum, b.sortNum) : Integer.compare(a.id, b.id));
        return list;
    }

    static synchronized void unbind(User u, Binding b) {
        u.bindings.remove(b);
    }

    static String randomHex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            s.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return s.toString();
    }
}
