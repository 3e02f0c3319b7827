package com.telmerex.mobile.sdk.ble3;

import com.telmerex.mobile.sdk.ble.BleManager;
import com.telmerex.mobile.sdk.ble4.BleServiceState;
import com.telmerex.mobile.sdk.plugin2.PluginInterface;
import com.telmerex.mobile.sdk.controller.BleController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The internal manager for the BLE services. The manager requires
 * a valid and initial BLE callback. The class calls the callback when a service change of the state
 * requires an update outside of the preferred logic on this layer.
 *
 * @see BleManager
 */

public class BleServiceManager {
  /**
   * The list of all enabled BLE {@link BleServiceConfig} instances.
   */
  private final List services = new ArrayList(10);
  /**
   * The private/internal BLE callback.
   */
  private final BleManager callback;
  /**
   * The private BLE controller instance to connect/disconnect this particular BLE service
   * instance.
   */
  private final BleController connector;
  /**
   * The private, internal object to synchronize the BLE service Array manager.
   */
  private final Object lock = new Object();

  /**
   * The default constructor.
   * <p>
   * The constructor requires:
   * <ol>
   * <li>A valid {@link BleManager} instance</li>
   * <li>A valid {@link BleController} instance</li>
   * </ol>
   * </p>
   * <p>
   * The constructor initializes the core variables of the class.
   * </p>
   */

  public BleServiceManager(BleManager callback, BleController connector) {
    this.callback = callback;
    this.connector = connector;
  }

  /**
   * Removes a service from the array.
   */
  private void removeService(BleServiceConfig service) {
    synchronized (lock) {
      // List.remove uses BleServiceConfig.equals, so the first entry with the same UUID and
      // interface is removed, even if it is a different instance.
      services.remove(service);
    }
  }

  /**
   * Enables a BLE service instance.
   */
  public boolean enableService(BleServiceConfig service, boolean isBluetoothAvailable) {
    // Returns true only when Bluetooth is available and the service was newly added. A duplicate
    // always returns false.
    if (isBluetoothAvailable) {
      if (addService(service) == false) {
        return false;
      }

      service.setState(BleServiceState.PreEnabled);

      // The service has just been added, but it counts here only if its own connected flag is
      // already set.
      if (hasConnectedService(service.getUuid())) {
        // The BLE service is already connected.
        callback.onSubscriptionChanged(service.getUuid(), true);
      } else {
        // The BLE service does not exists and needs to be connected.
        service.setConnected(true);
        // The flag is set before connecting so that later services with the same UUID are treated
        // as connected. It is rolled back if the connect fails. The service still stays registered
        // as PreEnabled, and true is returned.
        if (connector.connect(service) == false) {
          // The connection failed.
          service.setConnected(false);
          callback.onSubscriptionChanged(service.getUuid(), false);
        }
      }

      return true;
    }

    // Bluetooth is not available; the state is pending
    if (addService(service) == false) {
      return false;
    }

    // The service stays registered and waits in this state until resumePendingServices runs. Even
    // so, the caller gets false.
    service.setState(BleServiceState.PreEnabled_No_BLE);

    return false;
  }

  public void disableAll() {

    synchronized (lock) {
      // This iterates over a copy because disableService removes entries from services. Iterating
      // the live list would throw ConcurrentModificationException. Java monitors are reentrant, so
      // the nested locks in disableService do not deadlock.
      List disableMeList = new ArrayList(10);

      disableMeList.addAll(services);

      Iterator iter = disableMeList.iterator();
      while (iter.hasNext()) {
        BleServiceConfig entry = (BleServiceConfig) iter.next();
        disableService(entry);
      }
    }
  }

  public void reconnectEnabled() {
    synchronized (lock) {
      Iterator iter = services.iterator();
      while (iter.hasNext()) {
        boolean result = true;
        BleServiceConfig service = (BleServiceConfig) iter.next();
        // Only Enabled services are touched. They move to PreEnabled_No_BLE, so a later
        // resumePendingServices reconnects them. The result stays true when no disconnect was
        // needed.
        if (service.getState() == BleServiceState.Enabled) {

          if (hasConnectedService(service.getUuid())) {
            // Disconnect only if it is no other interacting service
            result = connector.disconnect(service);
            service.setConnected(false);
          }
          service.setState(BleServiceState.PreEnabled_No_BLE);
          callback.notifyReady(service, result);
        }
      }
    }
  }

  /**
   * Disables a registered BLE service.
   */
  public boolean disableService(BleServiceConfig config) {
    boolean result = false;
    BleServiceConfig found = findEqualService(config);
    if (found == null) {
      return false;
    }
    // The entry is removed before the UUID lookup, so the lookup only sees other entries that
    // share the UUID. A disconnect is therefore sent only for the last one.
    removeService(found);

    if (lookupService(found.getUuid()) == null) {
      try {
        // An exception from disconnect is swallowed and reported as false.
        result = connector.disconnect(found);
      } catch (Exception ex) {
      }
    } else {
      // Another service still uses the UUID, a disconnect is not required.
      result = true;
    }
    config.setState(BleServiceState.Disabled);
    callback.notifyReady(found, result);

    return result;
  }

  public BleServiceConfig getService(UUID uuid) {
    return findServiceByUuid(uuid);
  }

  /**
   * Searches if a BLE service configuration returns equals.
   */
  private BleServiceConfig findEqualService(BleServiceConfig config) {
    synchronized (lock) {
      Iterator iter = services.iterator();
      while (iter.hasNext()) {
        BleServiceConfig tmp = (BleServiceConfig) iter.next();
        // A match means the same UUID and interface type, not the same instance.
        if (tmp.equals(config)) {
          // Entry found
          return tmp;
        }
      }
    }

    return null;
  }

  /**
   * Checks if a BLE service already exists.
   */
  private boolean containsService(BleServiceConfig config) {
    synchronized (lock) {
      // Duplicates are judged by equals (UUID and interface type).
      return services.contains(config);
    }
  }

  /**
   * Searches for a BLE service instance with a given UUID.
   */
  private BleServiceConfig findServiceByUuid(UUID uuid) {
    // Returns the first entry with the UUID. Several entries can share one UUID.
    synchronized (lock) {
      Iterator iter = services.iterator();
      while (iter.hasNext()) {
        BleServiceConfig tmp = (BleServiceConfig) iter.next();
        if (tmp.getUuid().equals(uuid)) {
          // Entry found
          return tmp;
        }
      }
    }

    return null;
  }

  /**
   * Checks if a connected service with the UUID exists.
   */
  private boolean hasConnectedService(UUID uuid) {
    // This method takes no lock itself. resumePendingServices and reconnectEnabled call it while
    // holding lock.
    Iterator iter = services.iterator();
    while (iter.hasNext()) {
      BleServiceConfig tmp = (BleServiceConfig) iter.next();
      if (tmp.getUuid().equals(uuid) && tmp.isConnected()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Function to resume all configurations pending on Bluetooth. Services with an already connected
   * UUID are reported to the callback, the others are connected.
   */
  public void resumePendingServices() {
    // Nothing is resumed until the connector is ready. Pending services keep PreEnabled_No_BLE for
    // a later call.
    if (connector.isReady() == false) {
      return;
    }

    synchronized (lock) {
      Iterator iter = services.iterator();
      while (iter.hasNext()) {
        BleServiceConfig tmp = (BleServiceConfig) iter.next();

        BleServiceState state = tmp.getState();
        if (state == BleServiceState.PreEnabled_No_BLE) {
          tmp.setState(BleServiceState.PreEnabled);
          if (hasConnectedService(tmp.getUuid())) {
            // The BLE service is already connected.
            callback.onSubscriptionChanged(tmp.getUuid(), true);
          } else {
            // The flag is set before connecting, so later entries in this loop with the same UUID
            // are reported as connected instead of opening a second connection.
            tmp.setConnected(true);
            if (connector.connect(tmp) == false) {
              // The connection failed.
              tmp.setConnected(false);
              callback.onSubscriptionChanged(tmp.getUuid(), false);
            }
          }
        }
      }
    }
  }

  public boolean hasEnabledInterface(PluginInterface pluginInterface) {

    synchronized (lock) {
      Iterator iter = services.iterator();
      while (iter.hasNext()) {
        BleServiceConfig tmp = (BleServiceConfig) iter.next();

        BleServiceState state = tmp.getState();
        // PreEnabled services do not count; only Enabled ones do.
        if (state == BleServiceState.Enabled) {
          if (tmp.getInterfaceType() == pluginInterface) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Adds a BLE service configuration if it does nto exists.
   */
  public boolean addService(BleServiceConfig service) {
    // The check and the add run under one lock, so two concurrent calls cannot insert the same
    // configuration. The nested lock in containsService is reentrant.
    synchronized (lock) {
      if (containsService(service)) {
        return false;
      }

      services.add(service);
    }
    return true;
  }

  /**
   * Lookup function to retrieve a BleSerivceConfig by UUID.
   */
  private BleServiceConfig lookupService(UUID uuid) {
    synchronized (lock) {
      Iterator iter = services.iterator();
      while (iter.hasNext()) {
        BleServiceConfig tmp = (BleServiceConfig) iter.next();
        if (tmp.getUuid().equals(uuid)) {
          // Entry found
          return tmp;
        }
      }
    }

    return null;
  }
}
