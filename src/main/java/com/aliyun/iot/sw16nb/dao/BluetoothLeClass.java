/*
 * Holds one device's state: its address, its BluetoothGatt and its write characteristic. Public
 * calls and the callbacks in mGattCallback share this state. Connecting does not discover services
 * by itself. The listener hears onConnected and must then call startGatService. From there the
 * steps chain through GATT callbacks, and onServiceDiscover fires only once notifications are on.
 * Every event reaches the listener tagged with the device address, so one listener can serve
 * several instances.
 */
package com.aliyun.iot.sw16nb.dao;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.aliyun.iot.sw16nb.util.Utils;

import java.util.Timer;
import java.util.UUID;

/**
 * 一个蓝牙设备的GATT连接：连接 -> 发现服务 -> 打开透传通知 -> 请求MTU，
 * 收发数据以十六进制字符串交给 OnBLEConnectStateListener。
 * 意外断开时自动重连，最多 MAX_AUTO_RECONNECT 次。
 */
public class BluetoothLeClass {
    private static final String TAG = "BluetoothLeClass";

    //蓝牙透传服务及读写特征UUID
    private static final UUID UUID_BY_SERVER = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BY_READ = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BY_WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    //通知开关描述符
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 517 is the largest ATT MTU Android accepts. The device may grant less, and the granted value
     * reaches the listener through onMtuChanged.
     */
    private static final int MTU_SIZE = 517;
    /**
     * This counts reconnects after the first attempt. With 3, a link that keeps dropping is tried
     * four times in all before onDisconnect is reported.
     */
    private static final int MAX_AUTO_RECONNECT = 3;

    /**
     * 自动重连次数，每次新的连接前清零
     */
    public int iAutoReConnectCount = 0;
    /**
     * 指令发送（未收到回复时重发）
     */
    public SendDataHelper sendDataHelper = new SendDataHelper();

    private Context mContext;
    private OnBLEConnectStateListener onBLEConnectStateListener;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharacteristicWrite;
    /**
     * Stays "" until connect; it is the address passed with every callback.
     */
    private String strAddress = "";

    public BluetoothLeClass(Context context, OnBLEConnectStateListener listener, BluetoothAdapter bluetoothAdapter) {
        this.mContext = context;
        this.onBLEConnectStateListener = listener;
        this.mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * connect leaves iAutoReConnectCount unchanged because reconnects also come through here. A
     * fresh connection starts from whatever count the field already holds.
     */
    public void connect(BluetoothDevice device) {
        mDevice = device;
        strAddress = device.getAddress();
        // onConnectting is reported before the adapter check. So when Bluetooth is off the
        // listener sees it, followed at once by onDisconnect.
        onBLEConnectStateListener.onConnectting(strAddress);
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            onBLEConnectStateListener.onDisconnect(strAddress, "蓝牙未开启");
            return;
        }
        // autoConnect false asks for a direct connection attempt. The returned GATT is kept so
        // that startGatService can discover services later.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * 连接成功后开始发现服务
     */
    public void startGatService() {
        // The field is null before connect and after a disconnect; then nothing happens and no
        // callback follows.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // This only reports the connection; discovery waits for the caller's startGatService.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, strAddress + ",连接成功");
                onBLEConnectStateListener.onConnected(strAddress);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The resend timer is stopped first and the GATT is closed to free its client. The
                // fields are then cleared, so startGatService does nothing until the reconnect's
                // connect call sets mBluetoothGatt again.
                sendDataHelper.StopSend();
                gatt.close();
                mBluetoothGatt = null;
                mCharacteristicWrite = null;
                if (iAutoReConnectCount < MAX_AUTO_RECONNECT) {
                    iAutoReConnectCount++;
                    Log.e(TAG, strAddress + ",连接断开，第" + iAutoReConnectCount + "次重连");
                    connect(mDevice);
                } else {
                    // The reason passed is "status:" followed by the raw GATT status of the last
                    // disconnect.
                    onBLEConnectStateListener.onDisconnect(strAddress, "status:" + status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed status or a missing service leaves both characteristics null, which leads
            // into the branch below.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(UUID_BY_SERVER) : null;
            BluetoothGattCharacteristic characteristicRead = service != null ? service.getCharacteristic(UUID_BY_READ) : null;
            mCharacteristicWrite = service != null ? service.getCharacteristic(UUID_BY_WRITE) : null;
            if (characteristicRead == null || mCharacteristicWrite == null) {
                Log.e(TAG, strAddress + ",未找到透传服务");
                // No reconnect: the device does not offer the link.
                iAutoReConnectCount = MAX_AUTO_RECONNECT;
                // This disconnect comes back through onConnectionStateChange as
                // STATE_DISCONNECTED. That path closes the GATT and, with the counter at the
                // limit, reports onDisconnect instead of reconnecting.
                gatt.disconnect();
                return;
            }
            // setCharacteristicNotification only turns on local delivery. The device sends
            // notifications once its CCC descriptor holds ENABLE_NOTIFICATION_VALUE, which is
            // written next.
            gatt.setCharacteristicNotification(characteristicRead, true);
            BluetoothGattDescriptor descriptor = characteristicRead.getDescriptor(UUID_CCC);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                // Without a CCC descriptor the write is skipped and the link is treated as ready
                // at once.
                onNotifyEnabled(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Setup continues after the CCC write whatever its status; writes to other descriptors
            // are ignored.
            if (UUID_CCC.equals(descriptor.getUuid())) {
                onNotifyEnabled(gatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // result is true only for GATT_SUCCESS, and mtu is passed on either way.
            onBLEConnectStateListener.onChangeMTUListener(strAddress, status == BluetoothGatt.GATT_SUCCESS, mtu);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // One notification gives one callback with its bytes as hex text. Nothing here joins
            // values across notifications.
            onBLEConnectStateListener.OnCharacteristicRecv(strAddress, Utils.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onBLEConnectStateListener.onCharacteristicRead(strAddress, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // strCmd is the value the characteristic holds when the write callback runs, as hex
            // text.
            onBLEConnectStateListener.OnCharacteristicWrite(strAddress, characteristic, status, Utils.bytesToHexString(characteristic.getValue()));
        }
    };

    /**
     * 通知已打开：通道可用，再请求大MTU
     */
    private void onNotifyEnabled(BluetoothGatt gatt) {
        // onServiceDiscover is sent before the MTU exchange finishes, so the link may still be at
        // the default MTU of 23 until onChangeMTUListener arrives.
        onBLEConnectStateListener.onServiceDiscover(strAddress);
        gatt.requestMtu(MTU_SIZE);
    }

    /**
     * 指令重发定时器；连接断开或收到回复时停止
     */
    public class SendDataHelper {
        /**
         * Null whenever no resend timer is running.
         */
        private Timer sendTimer = null;

        /**
         * Synchronized so that calls from the GATT callback thread and from other threads see one
         * timer state. Cancelling and then nulling makes repeated calls do nothing.
         */
        public synchronized void StopSend() {
            if (sendTimer != null) {
                sendTimer.cancel();
                sendTimer = null;
            }
        }
    }

    /**
     * 连接状态及数据回调，address 为设备MAC地址
     */
    public interface OnBLEConnectStateListener {
        void onConnectting(String address);

        void onConnected(String address);

        void onDisconnect(String address, String reason);

        void onServiceDiscover(String address);

        void OnCharacteristicRecv(String address, String strValue);

        void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int nStatus);

        void OnCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int nStatus, String strCmd);

        void onChangeMTUListener(String address, Boolean result, int mtu);
    }
}
