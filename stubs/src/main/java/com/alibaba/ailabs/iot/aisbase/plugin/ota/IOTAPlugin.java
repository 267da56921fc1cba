// Stand-in for the ailabs aisbase SDK's IOTAPlugin (not served by any registry): the listener of an
// OTA upgrade and its states.
package com.alibaba.ailabs.iot.aisbase.plugin.ota;

public interface IOTAPlugin {

    enum OTAState {
        IDLE,
        TRANSFERRING,
        SUCCESS,
        FAILED
    }

    interface IOTAActionListener {
        void onStateChanged(OTAState state);

        void onProgress(int current, int total);

        /** version: the firmware version now on the device. */
        void onSuccess(int version);

        void onFailed(int errorCode, String errorMessage);
    }
}
