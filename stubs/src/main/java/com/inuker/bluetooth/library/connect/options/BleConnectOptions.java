// Stand-in for BluetoothKit's BleConnectOptions (com.inuker.bluetooth:library, not served by any
// registry): how often and how long BluetoothClient.connect tries to connect and to discover services.
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOptions {

    private final int connectRetry;
    private final int connectTimeout;
    private final int serviceDiscoverRetry;
    private final int serviceDiscoverTimeout;

    private BleConnectOptions(Builder builder) {
        connectRetry = builder.connectRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
    }

    /** Further connection attempts after the first one fails. */
    public int getConnectRetry() {
        return connectRetry;
    }

    /** ms allowed for one connection attempt. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** Further service discoveries after the first one fails. */
    public int getServiceDiscoverRetry() {
        return serviceDiscoverRetry;
    }

    /** ms allowed for one service discovery. */
    public int getServiceDiscoverTimeout() {
        return serviceDiscoverTimeout;
    }

    public static class Builder {
        private int connectRetry = 0;
        private int connectTimeout = 30000;
        private int serviceDiscoverRetry = 0;
        private int serviceDiscoverTimeout = 30000;

        public Builder setConnectRetry(int retry) {
            connectRetry = Math.max(0, retry);
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            serviceDiscoverRetry = Math.max(0, retry);
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            serviceDiscoverTimeout = timeout;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
