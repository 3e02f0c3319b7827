package com.brivono.fs.trframework;

import java.util.UUID;

/**
 * BLE service and characteristic UUIDs.
 */
abstract class BleUuids {
    static final UUID ServiceUuid = UUID.fromString("0000FEA7-0000-1000-8000-00805F9B34FB");

    static final UUID ReadCharacteristicUuid = UUID.fromString("30E3A361-87BE-46DB-B76B-FDD4925200EB");

    static final UUID WriteCharacteristicUuid = UUID.fromString("7C9772E1-B768-4154-A6FC-5D39EF87156D");
}
