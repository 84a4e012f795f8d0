package com.galrator.cloudeftpossdk;

import java.util.UUID;

/**
 * The PINpad's serial characteristics. The PINpad's own UUIDs are not known here, so these values
 * were chosen for this build, and the PINpad stand-in serves them.
 */
class Characteristic {
    static final UUID SERIAL_TX_UUID = UUID.fromString("8a6d0002-3f0b-4c6e-9d2a-5b1f0e7c4a10");
    static final UUID SERIAL_TX_LEN_UUID = UUID.fromString("8a6d0003-3f0b-4c6e-9d2a-5b1f0e7c4a10");
    static final UUID SERIAL_RX_UUID = UUID.fromString("8a6d0004-3f0b-4c6e-9d2a-5b1f0e7c4a10");
    static final UUID SERIAL_RX_LEN_UUID = UUID.fromString("8a6d0005-3f0b-4c6e-9d2a-5b1f0e7c4a10");

    /**
     * A name for the logs; an unknown UUID gives its own text.
     */
    static String lookup(UUID uuid) {
        if (SERIAL_TX_UUID.equals(uuid)) {
            return "Serial TX";
        } else if (SERIAL_TX_LEN_UUID.equals(uuid)) {
            return "Serial TX length";
        } else if (SERIAL_RX_UUID.equals(uuid)) {
            return "Serial RX";
        } else if (SERIAL_RX_LEN_UUID.equals(uuid)) {
            return "Serial RX length";
        }
        return String.valueOf(uuid);
    }
}
