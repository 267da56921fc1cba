/*
 * Keeps one line-based TCP session to a relay server for NB devices. startTcpConnect picks the
 * relay address and connects through the shared TCPClientS, and LOGIN is sent once the socket is
 * up. sendHexDataByID writes SEND lines only after the server has answered LOGIN OK. Incoming
 * chunks are joined in lineBuffer, cut at each newline and dispatched by their first word to the
 * registered GlinkNetListener. strUser non-null means a login is wanted and isLogin true means the
 * relay accepted it. registerListener should run before initService, which hands its context to
 * TCPClientS and reports onInitServer to the listener.
 */
package com.aliyun.iot.gicisky.service;

import android.content.Context;
import android.util.Log;

import com.aliyun.iot.gicisky.TCPClientS;
import com.aliyun.iot.sw16nb.http.ProtocolHttpUtl;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * NB设备的中转通道：经 TCPClientS 连接中转服务器，以用户登录，
 * 按设备ID收发十六进制数据，并把连接、数据和设备在线状态交给 GlinkNetListener。
 * <p>
 * Text lines ending in "\n": LOGIN &lt;user&gt; / SEND &lt;devId&gt; &lt;payload&gt; go out;
 * LOGIN OK, LOGIN FAIL &lt;reason&gt;, DATA &lt;devId&gt; &lt;hex&gt;, STATE &lt;devId&gt; &lt;1|0&gt; come in.
 * The relay address is the setting sw16.relay ("host:port"); by default the host of the NB
 * server (ProtocolHttpUtl.SERVER_URL) on port 9091.
 */
public class GlinkAgent implements TCPClientS.OnDataReceiveListener {
    private static final String TAG = "GlinkAgent";
    /**
     * Used by readRelayAddress when sw16.relay is unset; the host then comes from the NB server
     * URL.
     */
    private static final int DEFAULT_RELAY_PORT = 9091;

    //onClose 的错误码
    public static final int CLOSE_CONNECT_FAIL = -1;//连接失败或断开
    /**
     * -1 reaches onClose from onTCPSConnectFail with the socket's error text; -2 comes from a
     * LOGIN reply other than OK, with the server's reason.
     */
    public static final int CLOSE_LOGIN_FAIL = -2;//登录被拒绝

    /**
     * Created lazily by getInstance; every caller shares this one agent and its connection state.
     */
    private static GlinkAgent glinkAgent = null;

    private Context mContext;
    private GlinkNetListener glinkNetListener;
    private TCPClientS tcpClient;

    /**
     * Set by startTcpConnect, cleared by closeTcpConnect and by a refused login;
     * onTCPSConnectSuccess sends LOGIN only while it is set.
     */
    private volatile String strUser = null;
    /**
     * Together with iPort, the relay address last read by readRelayAddress; "" and -1 until the
     * first startTcpConnect, so that first call never counts as the same relay.
     */
    private String strHost = "";
    private int iPort = -1;
    /**
     * True only from a LOGIN OK reply until the next startTcpConnect, connection failure, refused
     * login or closeTcpConnect; sendHexDataByID checks it before sending.
     */
    private volatile boolean isLogin = false;
    /**
     * TCPClientS hands over 1024-byte chunks, so a line can arrive in pieces; the unfinished tail
     * waits here for the next chunk.
     */
    private final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();

    /**
     * Double-checked creation: the class lock is taken only while no instance exists yet.
     */
    public static GlinkAgent getInstance() {
        if (glinkAgent == null) {
            synchronized (GlinkAgent.class) {
                if (glinkAgent == null) {
                    glinkAgent = new GlinkAgent();
                }
            }
        }
        return glinkAgent;
    }

    /**
     * A second call replaces the listener, so only one receiver gets the callbacks at a time.
     */
    public void registerListener(Context context, GlinkNetListener listener) {
        this.mContext = context;
        this.glinkNetListener = listener;
    }

    /**
     * Must run on a thread with a Looper (the main thread): TCPClientS delivers its callbacks there.
     */
    public void initService() {
        // TCPClientS is shared too; initSelf makes this agent its data and connection listener.
        tcpClient = TCPClientS.getInstance();
        tcpClient.initSelf(this, mContext);
        if (glinkNetListener != null) {
            glinkNetListener.onInitServer();
        }
    }

    /**
     * 连接中转服务器并以该用户登录。已连到同一服务器时只重新登录。
     */
    public void startTcpConnect(String userName) {
        // The first connect initialises lazily, which also fires onInitServer.
        if (tcpClient == null) {
            initService();
        }
        strUser = userName;
        // Any earlier login is void until the server answers the new LOGIN.
        isLogin = false;
        // The old address is kept so a change of sw16.relay between calls can be detected.
        String strOldHost = strHost;
        int iOldPort = iPort;
        readRelayAddress();
        int state = tcpClient.getConnectionState();
        // Example: previous "h":9091 and current "h":9091 give true; on the first call the old
        // values are "" and -1, so false.
        boolean sameRelay = strOldHost.equals(strHost) && iOldPort == iPort;
        // Connected to the same relay: log in again at once. Connecting to the same relay: do
        // nothing, and onTCPSConnectSuccess sends LOGIN with the new strUser. Any other state, or
        // a changed address: connect anew.
        if (state == TCPClientS.TCP_CONNECT_STATE_CONNECTED && sameRelay) {
            sendLine("LOGIN " + strUser);
        } else if (state != TCPClientS.TCP_CONNECT_STATE_CONNECTTING || !sameRelay) {
            //连接成功后在 onTCPSConnectSuccess 里登录
            resetLineBuffer();
            // The buffer is cleared first so a partial line from the old socket is not joined to
            // the first line of the new one.
            tcpClient.connect(strHost, iPort);
        }
    }

    /**
     * 手动断开，不再自动重连，也不回调 onClose
     */
    public void closeTcpConnect() {
        // Cleared first so that a connect success arriving later sends no LOGIN.
        strUser = null;
        isLogin = false;
        if (tcpClient != null) {
            tcpClient.manuallyDisconnect();
        }
        resetLineBuffer();
    }

    /**
     * 发送数据给指定设备：十六进制指令帧，或OTA升级地址
     */
    public void sendHexDataByID(String data, String devId) {
        // No session is wanted (never started, closed, or login refused): the data is dropped and
        // only logged.
        if (tcpClient == null || strUser == null) {
            Log.e(TAG, "sendHexDataByID: 未登录中转服务器，丢弃：" + devId + "," + data);
            return;
        }
        // While the login is pending the data is dropped, not queued; if the socket is down a
        // reconnect starts, and the login follows in onTCPSConnectSuccess.
        if (!isLogin) {
            Log.e(TAG, "sendHexDataByID: 正在登录中转服务器，丢弃：" + devId + "," + data);
            if (tcpClient.getConnectionState() == TCPClientS.TCP_CONNECT_STATE_DISCONNECT) {
                resetLineBuffer();
                tcpClient.connect(strHost, iPort);
            }
            return;
        }
        // The payload becomes the third field, so it may contain spaces but must not contain "\n",
        // which would end the line early.
        sendLine("SEND " + devId + " " + data);
    }

    /**
     * Splits "host:port" at the last colon and trims the port text. Example: a default host "h"
     * gives "h:9091", so strHost is "h" and iPort is 9091. If SERVER_URL cannot be parsed, the
     * host part stays "".
     */
    private void readRelayAddress() {
        String strHostDefault = "";
        try {
            strHostDefault = new URI(ProtocolHttpUtl.SERVER_URL).getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A Java system property read on every startTcpConnect, so a change takes effect on the
        // next connect.
        String strRelay = System.getProperty("sw16.relay", strHostDefault + ":" + DEFAULT_RELAY_PORT);
        int index = strRelay.lastIndexOf(':');
        strHost = strRelay.substring(0, index);
        iPort = Integer.parseInt(strRelay.substring(index + 1).trim());
    }

    /**
     * Each command is one UTF-8 line ended by "\n"; the write result comes back through
     * onTCPSDataResultInfo.
     */
    private void sendLine(String strLine) {
        Log.e(TAG, "sendLine:" + strLine);
        tcpClient.sendDataByteArray((strLine + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Locked because onTCPSDataReceive rewrites the same buffer under this lock.
     */
    private void resetLineBuffer() {
        synchronized (lineBuffer) {
            lineBuffer.reset();
        }
    }

    @Override
    public void onTCPSDataReceive(byte[] readcontent) {
        // Lines are collected under the lock and handled after it is released, so listener
        // callbacks never run while the buffer is locked.
        ArrayList<String> lines = new ArrayList<>();
        synchronized (lineBuffer) {
            lineBuffer.write(readcontent, 0, readcontent.length);
            // Copies out and resets, then puts back only the bytes after the last newline.
            // Example: the buffer holds "DAT" and the chunk is "A 01 ab\nSTA". That gives one
            // line, "DATA 01 ab", and "STA" goes back to wait for the next chunk.
            byte[] bytes = lineBuffer.toByteArray();
            lineBuffer.reset();
            int start = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == '\n') {
                    // Cutting on bytes means a UTF-8 character split between chunks is decoded
                    // only once whole; trim also drops a "\r" before the "\n".
                    lines.add(new String(bytes, start, i - start, StandardCharsets.UTF_8).trim());
                    start = i + 1;
                }
            }
            // With no newline in the data, start stays 0 and everything is kept.
            lineBuffer.write(bytes, start, bytes.length - start);
        }
        for (String strLine : lines) {
            handleLine(strLine);
        }
    }

    private void handleLine(String strLine) {
        // Blank lines, such as those left by trimming, are ignored.
        if (strLine.length() == 0) {
            return;
        }
        // At most three fields, so the last keeps its spaces. Example: "LOGIN FAIL bad user" gives
        // the reason "bad user", while a bare "LOGIN FAIL" makes the whole line the reason.
        String[] parts = strLine.split(" ", 3);
        switch (parts[0]) {
            case "LOGIN":
                // Only a second word of exactly "OK" counts as success; anything else, even a bare
                // "LOGIN", is a refusal.
                if (parts.length > 1 && parts[1].equals("OK")) {
                    isLogin = true;
                    if (glinkNetListener != null) glinkNetListener.onConnected();
                } else {
                    String strReason = parts.length > 2 ? parts[2] : strLine;
                    // The connection stays up, so a later startTcpConnect only sends LOGIN again.
                    strUser = null;
                    isLogin = false;
                    if (glinkNetListener != null) glinkNetListener.onClose(CLOSE_LOGIN_FAIL, strReason);
                }
                break;
            case "DATA":
                // DATA and STATE need all three fields, and shorter lines are dropped; the
                // listener gets the hex first and devId second, the reverse of the wire order.
                if (parts.length == 3 && glinkNetListener != null) {
                    glinkNetListener.onHexMessageByWan(parts[2], parts[1]);
                }
                break;
            case "STATE":
                if (parts.length == 3 && glinkNetListener != null) {
                    // Any state text other than "1" is reported as offline (0).
                    glinkNetListener.onDevStateChange(parts[2].equals("1") ? 1 : 0, parts[1]);
                }
                break;
            default:
                //PONG 等
                break;
        }
    }

    @Override
    public void onTCPSConnectSuccess() {
        Log.e(TAG, "onTCPSConnectSuccess,登录：" + strUser);
        // A fresh socket starts with an empty buffer.
        resetLineBuffer();
        if (strUser != null) {
            sendLine("LOGIN " + strUser);
        }
    }

    /**
     * TCPClientS reconnects by itself after this; a successful reconnect logs in again.
     */
    @Override
    public void onTCPSConnectFail(String error) {
        Log.e(TAG, "onTCPSConnectFail:" + error);
        // strUser is kept, so TCPClientS's own reconnect logs in again; until then sendHexDataByID
        // sends nothing.
        isLogin = false;
        if (glinkNetListener != null) {
            glinkNetListener.onClose(CLOSE_CONNECT_FAIL, error);
        }
    }

    @Override
    public void onTCPSDataResultInfo(boolean bValue, String sError) {
        // Failed writes are only logged: the command is not retried and the listener is not told.
        if (!bValue) {
            Log.e(TAG, "onTCPSDataResultInfo,发送失败:" + sError);
        }
    }
}
