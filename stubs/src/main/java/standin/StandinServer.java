/*
 * Stand-in for every outside service the app talks to, started together on loopback:
 * the maker's account and NB device server (AccountApi, /server/apiv2/), its firmware server
 * (FirmwareApi, /photoServer/apiv2/), WeChat's sign-in service (WeChatApi, /sns/) and the NB TCP
 * relay (RelayServer). setProperties() points the app's settings sw16.server, sw16.firmware,
 * sw16.wechat and sw16.relay at them. Run main to keep one running for a session.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandinServer {

    /** Ports main tries first (the code's own server port 9090, firmware 9191, relay 9091). */
    public static final int DEFAULT_SERVER_PORT = 9090;
    public static final int DEFAULT_FIRMWARE_PORT = 9191;
    public static final int DEFAULT_WECHAT_PORT = 9092;
    public static final int DEFAULT_RELAY_PORT = 9091;

    private static StandinServer shared;

    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer server;
    private final HttpServer firmware;
    private final HttpServer wechat;
    private final RelayServer relay;

    private StandinServer(int serverPort, int firmwarePort, int wechatPort, int relayPort, boolean orFree) throws IOException {
        server = http(serverPort, orFree, AccountApi.PATH, new AccountApi());
        firmware = http(firmwarePort, orFree, FirmwareApi.PATH, new FirmwareApi());
        wechat = http(wechatPort, orFree, WeChatApi.PATH, new WeChatApi());
        RelayServer r;
        try {
            r = new RelayServer(relayPort);
        } catch (BindException e) {
            if (!orFree) {
                throw e;
            }
            r = new RelayServer(0);
        }
        relay = r;
    }

    /** Starts all services on free loopback ports. */
    public static StandinServer start() {
        return start(0, 0, 0, 0);
    }

    /** Starts all services on the given loopback ports (0 = any free port). */
    public static StandinServer start(int serverPort, int firmwarePort, int wechatPort, int relayPort) {
        try {
            return new StandinServer(serverPort, firmwarePort, wechatPort, relayPort, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One server per class loader, started on first use, with the settings pointed at it. */
    public static synchronized StandinServer shared() {
        if (shared == null) {
            shared = start();
            shared.setProperties();
        }
        return shared;
    }

    private HttpServer http(int port, boolean orFree, String path, HttpHandler handler) throws IOException {
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            if (!orFree) {
                throw e;
            }
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        s.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                send(ex, 500, "{\"status\":false,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        s.setExecutor(executor);
        s.start();
        return s;
    }

    public int getServerPort() {
        return server.getAddress().getPort();
    }

    public int getFirmwarePort() {
        return firmware.getAddress().getPort();
    }

    public int getWechatPort() {
        return wechat.getAddress().getPort();
    }

    public int getRelayPort() {
        return relay.getPort();
    }

    /** Value for sw16.server, e.g. "http://127.0.0.1:9090". */
    public String getServerUrl() {
        return "http://" + host + ":" + getServerPort();
    }

    /** Value for sw16.firmware. */
    public String getFirmwareUrl() {
        return "http://" + host + ":" + getFirmwarePort();
    }

    /** Value for sw16.wechat. */
    public String getWechatUrl() {
        return "http://" + host + ":" + getWechatPort();
    }

    /** Value for sw16.relay, "host:port". */
    public String getRelayAddress() {
        return host + ":" + getRelayPort();
    }

    /** Sets sw16.server, sw16.firmware, sw16.wechat and sw16.relay to this server. */
    public void setProperties() {
        System.setProperty("sw16.server", getServerUrl());
        System.setProperty("sw16.firmware", getFirmwareUrl());
        System.setProperty("sw16.wechat", getWechatUrl());
        System.setProperty("sw16.relay", getRelayAddress());
    }

    /** The settings as JVM options. */
    public String settings() {
        return "-Dsw16.server=" + getServerUrl() + " -Dsw16.firmware=" + getFirmwareUrl()
                + " -Dsw16.wechat=" + getWechatUrl() + " -Dsw16.relay=" + getRelayAddress();
    }

    public void stop() {
        server.stop(0);
        firmware.stop(0);
        wechat.stop(0);
        relay.stop();
        executor.shutdownNow();
    }

    /**
     * Starts the services and keeps running. Arguments: server, firmware, wechat and relay port;
     * without them it takes 9090, 9191, 9092 and 9091, or free ports where those are taken.
     */
    public static void main(String[] args) throws Exception {
        StandinServer s;
        if (args.length == 4) {
            s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        } else {
            s = new StandinServer(DEFAULT_SERVER_PORT, DEFAULT_FIRMWARE_PORT, DEFAULT_WECHAT_PORT, DEFAULT_RELAY_PORT, true);
        }
        s.setProperties();
        System.out.println("[standin] account/NB server  " + s.getServerUrl() + AccountApi.PATH);
        System.out.println("[standin] firmware server    " + s.getFirmwareUrl() + FirmwareApi.PATH);
        System.out.println("[standin] WeChat sign-in     " + s.getWechatUrl() + WeChatApi.PATH);
        System.out.println("[standin] NB relay (TCP)     " + s.getRelayAddress());
        System.out.println("[standin] boards: control password " + RelayBoard.FACTORY_PASSWORD
                + ", firmware " + RelayBoard.FACTORY_VERSION[0] + "." + RelayBoard.FACTORY_VERSION[1] + "." + RelayBoard.FACTORY_VERSION[2]);
        System.out.println("[standin] settings: " + s.settings());
        System.out.flush();
        Thread.currentThread().join();
    }

    /** Query parameters of a request, URL-decoded. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                q.put(k, v);
            }
        }
        return q;
    }

    static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
