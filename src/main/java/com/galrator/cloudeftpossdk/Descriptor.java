package com.galrator.cloudeftpossdk;

import java.util.UUID;

/**
 * The standard client characteristic configuration descriptor (0x2902).
 */
class Descriptor {
    static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
