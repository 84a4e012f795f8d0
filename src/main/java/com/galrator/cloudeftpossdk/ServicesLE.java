package com.galrator.cloudeftpossdk;

import java.util.UUID;

/**
 * The PINpad's serial service, a value chosen for this build like those of Characteristic.
 */
class ServicesLE {
    static final UUID SERIAL_SERVICE_UUID = UUID.fromString("8a6d0001-3f0b-4c6e-9d2a-5b1f0e7c4a10");
}
