package com.telmerex.mobile.sdk.ble3;

import android.bluetooth.BluetoothGattService;

import com.telmerex.mobile.sdk.plugin2.AddressingMode2;
import com.telmerex.mobile.sdk.plugin2.PluginInterface;
import com.telmerex.mobile.sdk.ble4.BleServiceAccess;
import com.telmerex.mobile.sdk.ble4.BleServiceState;

import java.util.UUID;

/**
 * The BLE Service configuration.
 * <p>
 * The class provides an abstraction of a BLE service details. The BLE settings includes the service
 * UUID, the project/mobile application instance ID, the interface (central/peripheral) and the
 * addressing mode (project/mobile application instance ID mode).
 * </p>
 */
public class BleServiceConfig {

  /**
   * The interface.
   */
  private PluginInterface interfaceType;
  /**
   * The configuration state.
   */
  private BleServiceState state;
  /**
   * The BLE service UUID.
   */
  private UUID uuid;
  /**
   * The project ID.
   */
  private long projectId;
  /**
   * The addressing mode.
   */
  private AddressingMode2 mode;
  /**
   * The BLE GATT service.
   */
  private BluetoothGattService gattService;
  /**
   * Flag if the service is connected.
   */
  private boolean connected;

  /**
   * Creates the service configuration.
   */
  public BleServiceConfig(long projectId, PluginInterface interfaceType, AddressingMode2 mode) {
    // The UUID is derived once here from the arguments; no setter changes projectId, interface or
    // mode afterwards.
    initialize(projectId, interfaceType, mode);
  }

  public void setConnected(boolean flag) {
    connected = flag;
  }

  /**
   * Returns the BLE service.
   *
   * @return A valid BluetoothGattService instance or null.
   */
  public BluetoothGattService getGattService() {
    return gattService;
  }

  /**
   * Returns the project/mobile application instance ID.
   */
  public long getProjectId() {
    return projectId;
  }

  /**
   * Returns the interface type, i.e. Central or Peripheral.
   */
  public PluginInterface getInterfaceType() {
    return interfaceType;
  }

  /**
   * Returns the configuration state.
   */
  public BleServiceState getState() {
    return state;
  }

  /**
   * Compares if two BLE services configurations are the same. This includes the UUID and the
   * interface type, i.e. central or peripheral.
   *
   * @param o The object to be compared.
   * @return True if both objects are BLE service configuration instances with the same UUID and
   * interface type, otherwise false.
   */
  public boolean equals(Object o) {
    // The instanceof check also returns false for null. Only the UUID and the interface type are
    // compared, so the state, the connected flag and the GATT service are ignored. The manager
    // relies on this for contains and remove.
    if (!(o instanceof BleServiceConfig)) {
      return false;
    }

    if (o == this) {
      return true;
    }

    BleServiceConfig config = (BleServiceConfig) o;
    if (!config.uuid.equals(uuid)) {
      return false;
    }

    if (config.interfaceType != interfaceType) {
      return false;
    }

    return true;
  }

  /**
   * Returns the UUID.
   */
  public UUID getUuid() {
    return uuid;
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Calculates a unified hash value for the UUID and the interface type.
   */
  public int hashCode() {
    // This uses the same two fields as equals, so equal configurations hash alike.
    int result = (uuid != null) ? uuid.hashCode() : 0;
    result = 31 * result + interfaceType.hashCode();
    return result;
  }

  /**
   * Returns a string representation of the service configuration set.
   */
  public String toString() {
    return "TELMEREX Bluetooth Service with UUID " + getUuid() + " and interface " + interfaceType;
  }

  /**
   * Initializes the class instance. The BLE UUID, the project/mobile app instance ID, the state
   * variable and the BLE characteristics.
   * <br>
   * The method generates a BLE service with a write only and a read only characteristic.
   */
  private void initialize(long projectId, PluginInterface interfaceType, AddressingMode2 mode) {
    this.connected = false;
    // The UUID must be set before the GATT service is built below, because the service is created
    // with this.uuid.
    this.uuid = buildServiceUuid(projectId, interfaceType, mode);

    // These characteristic UUIDs are the same in every service instance. Only the service UUID
    // tells services apart.
    UUID uuidWrite = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    UUID uuidRead = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

    this.projectId = projectId;
    this.interfaceType = interfaceType;
    this.mode = mode;

    CharacteristicDef writeCharacteristic =
        new CharacteristicDef(uuidWrite, BleServiceAccess.WriteOnly);
    CharacteristicDef readCharacteristic =
        new CharacteristicDef(uuidRead, BleServiceAccess.ReadOnly);

    // The write characteristic is added before the read characteristic, and both belong to one
    // primary service.
    gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    gattService.addCharacteristic(writeCharacteristic.getCharacteristic());
    gattService.addCharacteristic(readCharacteristic.getCharacteristic());
    // Init is set last, so a half-built configuration never reports Init.
    state = BleServiceState.Init;
  }

  public void setState(BleServiceState state) {
    this.state = state;
  }

  /**
   * Returns the addressing mode of the BLE service.
   */
  public AddressingMode2 getMode() {
    return mode;
  }

  /**
   * Builds and return the BLE UUID depending on the values of the interface and the addressing
   * mode.
   *
   * @return returns the calculated UUID of the BLE service
   */
  public static UUID buildServiceUuid(long projectId, PluginInterface interfaceType, AddressingMode2 mode)
  {
    byte interfaceValue = 0;
    byte addressingModeValue = 0;
    // Every value other than BLE_Central, null included, is encoded as the peripheral byte 0x10.
    if (interfaceType == PluginInterface.BLE_Central) {
      interfaceValue = 0x11;
    } else {
      interfaceValue = 0x10;
    }

    // Every mode other than ProjectIdMode, null included, is encoded as 0x10.
    if (mode == AddressingMode2.ProjectIdMode) {
      addressingModeValue = 0x00;
    } else {
      addressingModeValue = 0x10;
    }

    try {
      // Example: project 0x1A2B, BLE_Central, ProjectIdMode gives
      // "00001A2B-0001-1100-8000-E83935499F35". The interface byte and the mode byte together form
      // the third group.
      UUID serviceUuid = UUID.fromString(String.format("%08X-0001-%02X%02X-8000-E83935499F35", projectId, interfaceValue, addressingModeValue));
      return serviceUuid;
    } catch (Exception ex) {
    }
    // Reached only when the formatted text fails to parse. Callers get null instead of an
    // exception.
    return null;
  }
}
