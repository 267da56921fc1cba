// Stand-in for BluetoothKit's BleGattService (com.inuker.bluetooth:library, not served by any
// registry): one discovered service with its characteristics.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattService {

    private final UUID uuid;
    private final List<BleGattCharacter> characters;

    public BleGattService(UUID uuid, List<BleGattCharacter> characters) {
        this.uuid = uuid;
        this.characters = new ArrayList<>(characters);
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BleGattCharacter> getCharacters() {
        return characters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Service: ").append(uuid);
        for (BleGattCharacter character : characters) {
            sb.append("\n    ").append(character);
        }
        return sb.toString();
    }
}
