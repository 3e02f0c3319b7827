/*
 * Turns a UUID and an access mode into one Android GATT characteristic, built once in the
 * constructor and handed out by getCharacteristic. The read-only and write-only modes map to the
 * matching read or write property and permission, and any other mode gets both. Equality and
 * hashing look only at the UUID, so two definitions with the same UUID but different modes compare
 * equal.
 */
package com.telmerex.mobile.sdk.ble3;

import android.bluetooth.BluetoothGattCharacteristic;

import com.telmerex.mobile.sdk.ble4.BleServiceAccess;

import java.util.UUID;

/**
 * The class contains the logic to return the relevant {@link BluetoothGattCharacteristic}
 */
public class CharacteristicDef {

  /**
   * Identity of the definition; equals and hashCode use only this field.
   */
  private UUID uuid;
  /**
   * The mode for the characteristic
   */
  private BleServiceAccess accessMode;

  private BluetoothGattCharacteristic characteristic;

  public CharacteristicDef(UUID uuid, BleServiceAccess accessMode) {
    this.uuid = uuid;
    this.accessMode = accessMode;
    int properties = 0;
    int permissions = 0;
    // Each case sets the property and the permission for the same operation, so the operation the
    // characteristic advertises is also the one it permits.
    switch (accessMode) {
      case ReadOnly:
        properties = BluetoothGattCharacteristic.PROPERTY_READ;
        permissions = BluetoothGattCharacteristic.PERMISSION_READ;
        break;
      case WriteOnly:
        properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
        permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
        break;
      // Any mode other than the two above lands here and gets both flags combined with OR, so the
      // characteristic is readable and writable.
      default:
        properties =
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
        permissions =
            BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ;
        break;
    }

    characteristic = new BluetoothGattCharacteristic(this.uuid, properties, permissions);
  }

  public BluetoothGattCharacteristic getCharacteristic() {
    return characteristic;
  }

  /**
   * Checks if the object is a characteristic definition with the same UUID.
   */
  public boolean equals(Object o) {
    if (!(o instanceof CharacteristicDef)) {
      return false;
    }

    if (o == this) {
      return true;
    }

    CharacteristicDef def = (CharacteristicDef) o;
    if (!def.uuid.equals(uuid)) {
      return false;
    }

    return true;
  }

  /**
   * Generates a hash value from the UUID.
   */
  public int hashCode() {
    // A null UUID hashes as 0 before 181 is added, so a null UUID gives 181.
    int result = (uuid != null) ? uuid.hashCode() : 0;
    result += 181;
    return result;
  }
}
