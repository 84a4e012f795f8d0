/*
 * Lists the two serial receive characteristics, length and data, whose notifications are wanted.
 */
package com.galrator.cloudeftpossdk;

import java.util.UUID;

class MicroPayCharacteristics
{

    public static final UUID[] mNotificationUUIDs =
            {
                    Characteristic.SERIAL_RX_LEN_UUID,
                    Characteristic.SERIAL_RX_UUID,
            };
}
