// Stand-in for BluetoothKit's BluetoothClient (com.inuker.bluetooth:library, not served by any
// registry): connects to BLE devices by MAC address through android.bluetooth (connectGatt,
// service discovery), enables notifications through the characteristic's client configuration
// descriptor, requests the MTU and writes characteristics. One GATT link per address; GATT
// operations on a link run one at a time, in call order. Every response comes on the main thread.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.BLUETOOTH_DISABLED;
import static com.inuker.bluetooth.library.Constants.ILLEGAL_ARGUMENT;
import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.REQUEST_TIMEDOUT;

/**
 * Keeps one Connection per MAC address, touched only on the main thread. connect opens GATT,
 * retries connecting and service discovery as the options allow, with a timer on each attempt, and
 * answers with a profile of the services and their characteristics. notify, requestMtu and write
 * then queue on that link and run one at a time; each ends on its GATT callback or after a 10 s
 * timer. Unlike the public BluetoothKit client, this stub has no search, read, readRssi, unnotify,
 * indicate or connection-status listeners; its only public calls are connect, notify, requestMtu,
 * write and disconnect.
 */
public class BluetoothClient {

    /** Client characteristic configuration descriptor, which switches notifications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** ms allowed for one GATT operation (notify, MTU, write). */
    private static final int OPERATION_TIMEOUT = 10000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Links by MAC address; touched on the main thread only. */
    private final Map<String, Connection> connections = new HashMap<>();

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * Connects to mac and discovers its services; answers REQUEST_SUCCESS with the services, at
     * once when already connected. A failed attempt is tried again as the options say.
     */
    public void connect(final String mac, final BleConnectOptions options, final BleConnectResponse response) {
        handler.post(() -> {
            Connection connection = connections.get(mac);
            if (connection != null && connection.profile != null) {
                response.onResponse(REQUEST_SUCCESS, connection.profile);
                return;
            }
            if (connection != null) {
                // A new connect replaces an attempt still under way.
                connections.remove(mac);
                connection.close();
            }
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                response.onResponse(BLUETOOTH_DISABLED, null);
                return;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                response.onResponse(ILLEGAL_ARGUMENT, null);
                return;
            }
            connection = new Connection(mac, adapter.getRemoteDevice(mac), options, response);
            connections.put(mac, connection);
            connection.attemptConnect();
        });
    }

    /** Switches notifications of a characteristic on; each value it then sends goes to onNotify. */
    public void notify(final String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        handler.post(() -> {
            Connection connection = readyConnection(mac);
            if (connection == null) {
                response.onResponse(REQUEST_FAILED);
                return;
            }
            connection.enqueue(new NotifyOperation(service, character, response));
        });
    }

    public void requestMtu(final String mac, final int mtu, final BleMtuResponse response) {
        handler.post(() -> {
            Connection connection = readyConnection(mac);
            if (connection == null) {
                response.onResponse(REQUEST_FAILED, null);
                return;
            }
            connection.enqueue(new MtuOperation(mtu, response));
        });
    }

    public void write(final String mac, final UUID service, final UUID character, final byte[] value,
                      final BleWriteResponse response) {
        handler.post(() -> {
            Connection connection = readyConnection(mac);
            if (connection == null) {
                response.onResponse(REQUEST_FAILED);
                return;
            }
            connection.enqueue(new WriteOperation(service, character, value, response));
        });
    }

    /** Drops the link to mac; responses still waiting on it are not called. */
    public void disconnect(final String mac) {
        handler.post(() -> {
            Connection connection = connections.remove(mac);
            if (connection != null) {
                connection.close();
            }
        });
    }

    private Connection readyConnection(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.profile != null ? connection : null;
    }

    private static String key(UUID service, UUID character) {
        return service + "/" + character;
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID character) {
        BluetoothGattService gattService = service == null ? null : gatt.getService(service);
        return gattService == null || character == null ? null : gattService.getCharacteristic(character);
    }

    /** One GATT operation; start issues it and returns REQUEST_SUCCESS when it is under way. */
    private abstract static class Operation {
        abstract int start(Connection connection);

        abstract void done(Connection connection, int code, Integer value);
    }

    private static final class NotifyOperation extends Operation {
        final UUID service;
        final UUID character;
        final BleNotifyResponse response;

        NotifyOperation(UUID service, UUID character, BleNotifyResponse response) {
            this.service = service;
            this.character = character;
            this.response = response;
        }

        @Override
        int start(Connection connection) {
            BluetoothGatt gatt = connection.gatt;
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, service, character);
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null) {
                return ILLEGAL_ARGUMENT;
            }
            // Listens before switching on, so that no value sent right after the switch is lost.
            connection.notifyResponses.put(key(service, character), response);
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                return REQUEST_FAILED;
            }
            // If the characteristic has no notify property, this stub switches on indications
            // through notify. The public library uses a separate indicate call for that.
            boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            return gatt.writeDescriptor(descriptor) ? REQUEST_SUCCESS : REQUEST_FAILED;
        }

        @Override
        void done(Connection connection, int code, Integer value) {
            if (code != REQUEST_SUCCESS) {
                connection.notifyResponses.remove(key(service, character));
            }
            response.onResponse(code);
        }
    }

    private static final class MtuOperation extends Operation {
        final int mtu;
        final BleMtuResponse response;

        MtuOperation(int mtu, BleMtuResponse response) {
            this.mtu = mtu;
            this.response = response;
        }

        @Override
        int start(Connection connection) {
            return connection.gatt.requestMtu(mtu) ? REQUEST_SUCCESS : REQUEST_FAILED;
        }

        @Override
        void done(Connection connection, int code, Integer value) {
            response.onResponse(code, value);
        }
    }

    private static final class WriteOperation extends Operation {
        final UUID service;
        final UUID character;
        final byte[] value;
        final BleWriteResponse response;

        WriteOperation(UUID service, UUID character, byte[] value, BleWriteResponse response) {
            this.service = service;
            this.character = character;
            this.value = value;
            this.response = response;
        }

        @Override
        int start(Connection connection) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(connection.gatt, service, character);
            if (characteristic == null || value == null) {
                return ILLEGAL_ARGUMENT;
            }
            characteristic.setValue(value);
            return connection.gatt.writeCharacteristic(characteristic) ? REQUEST_SUCCESS : REQUEST_FAILED;
        }

        @Override
        void done(Connection connection, int code, Integer value) {
            response.onResponse(code);
        }
    }

    /** One link. GATT callbacks arrive on binder threads and are handed to the main thread. */
    private final class Connection extends BluetoothGattCallback {
        final String mac;
        final BluetoothDevice device;
        final BleConnectOptions options;
        /** Set while connecting; null once answered. */
        BleConnectResponse connectResponse;
        int connectRetried;
        int discoverRetried;
        BluetoothGatt gatt;
        /** Set once the services are known: the link is ready. */
        BleGattProfile profile;
        final ArrayDeque<Operation> queue = new ArrayDeque<>();
        Operation current;
        final Map<String, BleNotifyResponse> notifyResponses = new HashMap<>();
        Runnable timeout;

        Connection(String mac, BluetoothDevice device, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.device = device;
            this.options = options;
            this.connectResponse = response;
        }

        private void startTimer(int ms, Runnable onTimeout) {
            cancelTimer();
            timeout = onTimeout;
            handler.postDelayed(onTimeout, ms);
        }

        private void cancelTimer() {
            if (timeout != null) {
                handler.removeCallbacks(timeout);
                timeout = null;
            }
        }

        void attemptConnect() {
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                connectFailed(REQUEST_FAILED);
                return;
            }
            startTimer(options.getConnectTimeout(), () -> connectFailed(REQUEST_TIMEDOUT));
        }

        void connectFailed(int code) {
            cancelTimer();
            closeGatt();
            if (connectRetried < options.getConnectRetry()) {
                connectRetried++;
                attemptConnect();
            } else {
                answerConnect(code);
            }
        }

        void attemptDiscover() {
            if (!gatt.discoverServices()) {
                discoverFailed(REQUEST_FAILED);
                return;
            }
            startTimer(options.getServiceDiscoverTimeout(), () -> discoverFailed(REQUEST_TIMEDOUT));
        }

        void discoverFailed(int code) {
            cancelTimer();
            if (discoverRetried < options.getServiceDiscoverRetry()) {
                discoverRetried++;
                attemptDiscover();
            } else {
                closeGatt();
                answerConnect(code);
            }
        }

        void answerConnect(int code) {
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (code != REQUEST_SUCCESS) {
                connections.remove(mac);
            }
            response.onResponse(code, code == REQUEST_SUCCESS ? profile : null);
        }

        void enqueue(Operation operation) {
            queue.add(operation);
            next();
        }

        private void next() {
            if (current != null || queue.isEmpty() || gatt == null) {
                return;
            }
            current = queue.poll();
            int code = current.start(this);
            if (code != REQUEST_SUCCESS) {
                finish(current, code, null);
            } else {
                final Operation operation = current;
                startTimer(OPERATION_TIMEOUT, () -> finish(operation, REQUEST_TIMEDOUT, null));
            }
        }

        void finish(Operation operation, int code, Integer value) {
            if (operation != current) {
                return;
            }
            cancelTimer();
            current = null;
            operation.done(this, code, value);
            next();
        }

        /** The link dropped after it was ready: the waiting operations fail. */
        void lost() {
            connections.remove(mac);
            closeGatt();
            profile = null;
            notifyResponses.clear();
            List<Operation> waiting = new ArrayList<>();
            if (current != null) {
                waiting.add(current);
            }
            waiting.addAll(queue);
            current = null;
            queue.clear();
            cancelTimer();
            for (Operation operation : waiting) {
                operation.done(this, REQUEST_FAILED, null);
            }
        }

        void close() {
            cancelTimer();
            closeGatt();
            connectResponse = null;
            profile = null;
            current = null;
            queue.clear();
            notifyResponses.clear();
        }

        private void closeGatt() {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        private boolean isMine(BluetoothGatt g) {
            return g != null && g == gatt && connections.get(mac) == this;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                if (!isMine(g)) {
                    return;
                }
                boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                if (connectResponse != null) {
                    if (connected) {
                        cancelTimer();
                        attemptDiscover();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        connectFailed(REQUEST_FAILED);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    lost();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> {
                if (!isMine(g) || connectResponse == null) {
                    return;
                }
                cancelTimer();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    discoverFailed(REQUEST_FAILED);
                    return;
                }
                List<BleGattService> services = new ArrayList<>();
                for (BluetoothGattService service : g.getServices()) {
                    List<BleGattCharacter> characters = new ArrayList<>();
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        characters.add(new BleGattCharacter(characteristic.getUuid()));
                    }
                    services.add(new BleGattService(service.getUuid(), characters));
                }
                profile = new BleGattProfile(services);
                answerConnect(REQUEST_SUCCESS);
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> {
                if (isMine(g) && current instanceof NotifyOperation
                        && CLIENT_CONFIG.equals(descriptor.getUuid())
                        && ((NotifyOperation) current).character.equals(descriptor.getCharacteristic().getUuid())) {
                    finish(current, status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, null);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
            handler.post(() -> {
                if (isMine(g) && current instanceof MtuOperation) {
                    finish(current, status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, mtu);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(() -> {
                if (isMine(g) && current instanceof WriteOperation
                        && ((WriteOperation) current).character.equals(characteristic.getUuid())) {
                    finish(current, status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, null);
                }
            });
        }

        /** Android 13 and later report the value here. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(g, characteristic, value);
        }

        /** Before Android 13 the value is on the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            received(g, characteristic, characteristic.getValue());
        }

        private void received(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final UUID service = characteristic.getService().getUuid();
            final UUID character = characteristic.getUuid();
            final byte[] copy = value == null ? new byte[0] : value.clone();
            handler.post(() -> {
                BleNotifyResponse response = isMine(g) ? notifyResponses.get(key(service, character)) : null;
                if (response != null) {
                    response.onNotify(service, character, copy);
                }
            });
        }
    }
}
