// Stand-in for BluetoothKit's BleGattCharacter (com.inuker.bluetooth:library, not served by any
// registry): one characteristic of a discovered service.
package com.inuker.bluetooth.library.model;

import java.util.UUID;

public class BleGattCharacter {

    private final UUID uuid;

    public BleGattCharacter(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "Character: " + uuid;
    }
}
