package com.aliyun.iot.gicisky;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TCPClientS {
    private Socket mSocket;//定义Socket用于建立连接
    private Context mContext;
    private OutputStream mOutputStream;//输出流
    private InputStream mInputStream;//输入流
    public static final int TCP_CONNECT_STATE_DISCONNECT = -1;//断开连接
    public static final int TCP_CONNECT_STATE_CONNECTTING = 0;//正在连接
    public static final int TCP_CONNECT_STATE_CONNECTED   = 1;//连接成功
    public static final int TCP_CONNECT_STATE_RECEIVE_DATA= 100;//接收数据

    private String TCP_IP = "";//IP地址
    private int    TCP_PORT = -1;//端口号
    private int iConnectionState = TCP_CONNECT_STATE_DISCONNECT;//断开连接
    String TAG_log = "TCPClientS";
    private boolean isStop = false;//TCP工作过程中：控制接收线程
    private boolean isManuallyDisc = false;//手动断开时：控制自动重连

    private SocketThread mSocketThread = null;


    private static TCPClientS mSocketClient = null;
    /**
     * mContext must be set before any reconnect, because checkNetWork reads network state through
     * it.
     */
    public void initSelf(OnDataReceiveListener onDataReceiveListener1, Context mContext){
        this.onDataReceiveListener = onDataReceiveListener1;
        this.mContext = mContext;
    }
    /**
     * There is one shared client; initSelf and setOnDataReceiveListener replace the listener for
     * all users.
     */
    public static TCPClientS getInstance(){
        if(mSocketClient == null){
            synchronized (TCPClientS.class){
                if(mSocketClient == null){
                    mSocketClient = new TCPClientS();
                }
            }
        }
        return mSocketClient;
    }
    //获取当前连接状态：-1：断开  0：正在连接  1：已连接
    public int getConnectionState(){
        return iConnectionState;
    }
    //连接socket
    public void connect(String sIP, int iTCP_PORT){
        // This first closes any existing connection and sets isManuallyDisc, which stays true
        // until a CONNECTED message clears it. So if this attempt fails, no onTCPSConnectFail call
        // is made and no reconnect is scheduled, unless reConnectTCPRunnable made the call.
        manuallyDisconnect();//先断开之前的重新连接
        // Cancels any pending retry so that a delayed reconnect cannot restart the connection that
        // is being opened here.
        uiHandler.removeCallbacks(reConnectTCPRunnable);
        this.iConnectionState = TCP_CONNECT_STATE_CONNECTTING;

        TCP_IP = sIP;
        TCP_PORT = iTCP_PORT;
        mSocketThread = new SocketThread();
        mSocketThread.start();
    }

    /**
     * 判断socket是否已连接
     *
     * @return true/false
     */
    private boolean isConnect() {
        if (mSocket != null) {
            return mSocket.isConnected();
        }
        return false;
    }
    //手动断开
    public void manuallyDisconnect(){
        isManuallyDisc = true;
        // A reconnect that is still waiting must not open the connection again.
        uiHandler.removeCallbacks(reConnectTCPRunnable);
        disconnectTCP();
    }
    //由外部或者内部自我调用断开
    private void disconnectTCP() {
        // isStop is set first so the receive loop stops. Closing the socket also makes a blocked
        // read throw, which posts a DISCONNECTED message; isManuallyDisc then decides whether a
        // reconnect follows, and one from a thread that connect() has replaced is ignored.
        isStop = true;
        this.iConnectionState = TCP_CONNECT_STATE_DISCONNECT;
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        if(mSocketThread != null) {
            mSocketThread.interrupt();
        }
    }

    /**
     *@brief 发送数据
     */
    public void sendDataByteArray(final byte[] sendDataByteArray){
        if(iConnectionState == TCP_CONNECT_STATE_DISCONNECT){
            Log.e(TAG_log,"run: send error:连接已经断开，需要重新连接！");
            // Data sent while disconnected is dropped; this only starts a reconnect. The caller
            // must send again after onTCPSConnectSuccess.
            connect(TCP_IP,TCP_PORT);
            return;
        }else if(iConnectionState == TCP_CONNECT_STATE_CONNECTTING){
            Log.e(TAG_log,"run: send error:正在连接中，请稍后...");
            return;
        }else if(iConnectionState == TCP_CONNECT_STATE_CONNECTED){
            // Writes run on a new thread because Android forbids network I/O on the main thread.
            // The result reaches the listener from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mOutputStream != null) {
                            mOutputStream.write(sendDataByteArray);
                            mOutputStream.flush();
                            if(onDataReceiveListener != null){
                                onDataReceiveListener.onTCPSDataResultInfo(true,"");
                            }
                        }else{
                            if(onDataReceiveListener != null){
                                onDataReceiveListener.onTCPSDataResultInfo(false,"send fault!");
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG_log,"run: send error:"+e.getMessage());
                        e.printStackTrace();
                        // Only a broken pipe (the platform puts it in a longer message) or a
                        // closed socket posts DISCONNECTED and so leads to a reconnect.
                        // Any other write error is reported to the listener, and the connection
                        // state is left unchanged.
                        String error = String.valueOf(e.getMessage());
                        if(error.contains("Broken pipe")
                                || error.equalsIgnoreCase("Socket closed")){
                            android.os.Message msg2 = new android.os.Message();
                            msg2.what = TCP_CONNECT_STATE_DISCONNECT;
                            Bundle data2 = new Bundle();
                            data2.putString("error", e.getMessage());
                            msg2.setData(data2);
                            uiHandler.sendMessage(msg2);
                        }else{
                            if(onDataReceiveListener != null){
                                onDataReceiveListener.onTCPSDataResultInfo(false,e.getMessage());
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 检查网络是否可用
     */
    private boolean checkNetWork(Context context) {
        @SuppressLint("WrongConstant") ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }
    /**
     *@brief 接收数据线程
     */
    private class SocketThread extends Thread {
        @Override
        public void run() {
            Log.e(TAG_log,"SocketThread start...");
            super.run();
            try {
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
                InetAddress serverAddress = InetAddress.getByName(TCP_IP);
                // This constructor blocks until the connection is made or throws, so a failure
                // arrives as an IOException.
                mSocket = new Socket(serverAddress, TCP_PORT);
                if (isConnect()) {
                    mOutputStream = mSocket.getOutputStream();
                    mInputStream = mSocket.getInputStream();
                    // isStop is cleared only once both streams are set, so the receive loop never
                    // starts without them.
                    isStop = false;
                    uiHandler.sendEmptyMessage(TCP_CONNECT_STATE_CONNECTED);//是否连接成功
                }else{
                    Log.e(TAG_log,"SocketThread connect fail");
                    android.os.Message msg1 = new android.os.Message();
                    msg1.what = TCP_CONNECT_STATE_DISCONNECT;
                    msg1.obj = this;
                    Bundle data = new Bundle();
                    data.putString("error", "SocketThread connect fail");
                    msg1.setData(data);
                    uiHandler.sendMessage(msg1);
                    return;
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG_log,"SocketThread connect io exception = "+e.getMessage());
                android.os.Message msg1 = new android.os.Message();
                msg1.what = TCP_CONNECT_STATE_DISCONNECT;
                msg1.obj = this;
                Bundle data = new Bundle();
                data.putString("error", e.getMessage());
                msg1.setData(data);
                uiHandler.sendMessage(msg1);
                e.printStackTrace();
                return;
            }
            Log.d(TAG_log,"SocketThread connect over ");
            // The loop ends when disconnectTCP sets isStop, when the thread is interrupted, or
            // when a read throws after the socket is closed or finds the stream ended.
            while (isConnect() && !isStop && !isInterrupted()) {
                try {
                    byte[] readByte = new byte[1024];//接收数据
                    if (mInputStream == null) {
                        return;
                    }
                    int size = mInputStream.read(readByte);
                    if (size > 0) {
                        android.os.Message msg = new android.os.Message();
                        msg.what = TCP_CONNECT_STATE_RECEIVE_DATA;
                        Bundle data = new Bundle();
                        // A new 1024-byte buffer is made on each pass, so every message holds its
                        // own array. Only the first size bytes are valid.
                        data.putByteArray("data", readByte);
                        data.putInt("size", size);
                        msg.setData(data);
                        uiHandler.sendMessage(msg);
                    } else if (size < 0) {
                        // The server closed the connection: end the loop as a disconnect.
                        throw new IOException("Socket closed by server");
                    }
                    Log.i(TAG_log,"SocketThread read listening");
                } catch (IOException e) {
                    Log.e(TAG_log,"SocketThread read io exception = "+e.getMessage());
                    android.os.Message msg1 = new android.os.Message();
                    msg1.what = TCP_CONNECT_STATE_DISCONNECT;
                    msg1.obj = this;
                    Bundle data = new Bundle();
                    data.putString("error", e.getMessage());
                    msg1.setData(data);
                    uiHandler.sendMessage(msg1);
                    e.printStackTrace();
                    return;
                }

            }
        }
    }
    //TCP断开连接，或者已经断开后，重新重连-接收ui处理
    private Runnable reConnectTCPRunnable = new Runnable() {
        @Override
        public void run() {
            if (checkNetWork(mContext)) {//获取网络是否连接
                Log.e(TAG_log,"网络恢复，开始重连！");
                connect(TCP_IP,TCP_PORT);
                // connect() marks a manual disconnect; an automatic attempt that fails must still
                // be reported and retried.
                isManuallyDisc = false;
            } else {
                Log.e(TAG_log,"当前网络不可用，延迟2秒后，再试一下吧！");
                // While no network is available, this retries every 2000 ms with no limit.
                // connect() removes the pending retry.
                uiHandler.postDelayed(reConnectTCPRunnable, 2000);//延迟2秒
            }
        }
    };
    private int iAutoConnectCount = -1;
    /**
     * A Handler made with no Looper binds to the thread that builds the instance. That thread must
     * have a Looper, and every listener callback except the send result runs on it.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // CONNECTED and DISCONNECTED share the values 1 and -1 with
                // TCP_CONNECT_STATE_CONNECTED and TCP_CONNECT_STATE_DISCONNECT, which SocketThread
                // sends. Both pairs must stay equal or these cases never match.
                case CONNECTED: {//连接成功
                    isManuallyDisc = false;
                    // The counter is reset on every successful connect and incremented on each
                    // automatic reconnect.
                    iAutoConnectCount = 0;
                    iConnectionState = TCP_CONNECT_STATE_CONNECTED;
                    if(onDataReceiveListener != null){
                        onDataReceiveListener.onTCPSConnectSuccess();
                    }
                    break;
                }
                case DISCONNECTED: {//连接断开，非手动断开时自动重连
                    // A socket thread that connect() has since replaced reports its own end;
                    // acting on it would close the new connection.
                    if (msg.obj != null && msg.obj != mSocketThread) {
                        break;
                    }
                    String error = msg.getData().getString("error");
                    disconnectTCP();
                    if(!isManuallyDisc){
                        if(onDataReceiveListener != null){
                            onDataReceiveListener.onTCPSConnectFail(error);
                        }
                        ++iAutoConnectCount;
                        // The first retry runs at once; while the server stays unreachable the
                        // next ones wait 2 seconds each.
                        uiHandler.postDelayed(reConnectTCPRunnable, iAutoConnectCount > 1 ? 2000 : 0);
                    }
                    break;
                }
                case TCP_CONNECT_STATE_RECEIVE_DATA: {//接收数据
                    Bundle data = msg.getData();
                    byte[] mData = data.getByteArray("data");
                    int mSize = data.getInt("size");
                    // The buffer is trimmed to the bytes actually read. For example, if read
                    // returned 5, the listener gets a 5-byte array.
                    byte[] readcontent = new byte[mSize];
                    System.arraycopy(mData, 0, readcontent, 0, mSize);
                    if (onDataReceiveListener != null) {
                        onDataReceiveListener.onTCPSDataReceive(readcontent);
                    }
                 break;
                }
                default: {
                    break;
                }
            }
        }
    };

    private static final int CONNECTED = 1;//TCP状态
    private static final int DISCONNECTED = -1;


    /***-----------------------------通讯-交互-----------------------------***/
    //收数据通知
    private OnDataReceiveListener onDataReceiveListener = null;
    public void setOnDataReceiveListener(OnDataReceiveListener onDataReceiveListener1){
        onDataReceiveListener = onDataReceiveListener1;
    }
    public interface OnDataReceiveListener{
        void onTCPSDataReceive(byte[] readcontent);
        void onTCPSConnectSuccess();
        void onTCPSConnectFail(String error);
        void onTCPSDataResultInfo(boolean bValue, String sError);
    }

}
