/*
 * Tracks, for BLE peripheral, BLE central and HCE, the hardware and activation state reported
 * through setTransportState and whether mobile app-id mode is on. For each transport it keeps a
 * map from file id string to project number for files registered in that mode. setRunning,
 * addAppId and removeAppId trigger enableTransports or disableTransports, which walk the backend's
 * deployed files and call syncRegistration for each transport. Disabling passes app-id mode false,
 * so those files' registrations are dropped. A busy flag, taken by acquireBusy and cleared by
 * releaseBusy, brackets these passes; stateLock guards the flags and maps, while backendLock
 * serializes backend queries.
 */
package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.file.DeployStatus;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.types.AddressingKind;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.types.TransportType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TransportManager {

  /**
   * Answers reader-ready and file-available queries and supplies the list of files to sync.
   */
  private SdkCore backend;

  /**
   * Whole feature state, that was entered via {@link #setRunning(boolean)}.
   */
  private boolean running;

  /**
   * Active state per transport.
   */
  private boolean peripheralActive, centralActive, hceActive;

  /**
   * Is hw transport enabled?
   */
  private boolean peripheralHwEnabled, centralHwEnabled, hceHwEnabled;

  /**
   * Whether the mobile app id mode is set per transport.
   */
  private boolean peripheralAppIdMode, centralAppIdMode, hceAppIdMode;
  /**
   * Keyed by SdkFile.getIdString, valued by the file's project number, which syncRegistration
   * reads back as a Long; a project counts as registered while any key maps to it.
   */
  private final HashMap hceRegistrations, peripheralRegistrations, centralRegistrations;

  private final Object backendLock, stateLock;
  private boolean busy; // indicates whether there are still ongoing actions

  public TransportManager(SdkCore backend) {
    this.backend = backend;

    peripheralActive = false;
    centralActive = false;
    hceActive = false;

    peripheralHwEnabled = false;
    centralHwEnabled = false;
    hceHwEnabled = false;

    peripheralAppIdMode = false;
    centralAppIdMode = false;
    hceAppIdMode = false;

    running = false;

    hceRegistrations = new HashMap(10);
    peripheralRegistrations = new HashMap(10);
    centralRegistrations = new HashMap(10);

    backendLock = new Object();
    stateLock = new Object();

    busy = false;
  }

  /**
   * Calls disableTransports only when running is false, which disableTransports checks again under
   * stateLock.
   */
  private void disableIfNotRunning() {

    if (running) return;

    disableTransports();
  }

  /**
   * Takes busy before stateLock and returns early if running was cleared meanwhile. Only deployed
   * files are synced, each with the current app-id mode of its transport. Any exception from the
   * backend ends the pass silently, leaving the remaining files unsynced.
   */
  private void enableTransports() {

    acquireBusy();

    synchronized (stateLock) {

      if (!running) {
        releaseBusy();
        return;
      }

      try {

        final List files = backend.getAllNeonFiles();

        for (final Iterator i = files.iterator(); i.hasNext(); ) {

          final SdkFile f = (SdkFile) i.next();

          if (f.getFileStatus() != DeployStatus.deployed) {
            continue;
          }

          syncRegistration(f, TransportType.BLE_PERIPHERAL, peripheralAppIdMode);
          syncRegistration(f, TransportType.BLE_CENTRAL, centralAppIdMode);
          syncRegistration(f, TransportType.HCE, hceAppIdMode);
        }

      } catch (Exception ex) {

      }
    }

    releaseBusy();
  }

  private void releaseBusy() {
    synchronized (stateLock) {
      busy = false;
    }
  }

  /**
   * Mirrors enableTransports but forces app-id mode false, so each deployed file's registrations
   * are removed; only SdkDetailedException is caught here.
   */
  private void disableTransports() {

    acquireBusy();

    synchronized (stateLock) {

      if (running) {
        releaseBusy();
        return;
      }

      try {

        final List files = backend.getAllNeonFiles();

        for (final Iterator i = files.iterator(); i.hasNext(); ) {

          final SdkFile f = (SdkFile) i.next();

          if (f.getFileStatus() != DeployStatus.deployed)
            continue;

          syncRegistration(f, TransportType.BLE_PERIPHERAL, false);
          syncRegistration(f, TransportType.BLE_CENTRAL, false);
          syncRegistration(f, TransportType.HCE, false);
        }

      } catch (SdkDetailedException sdkException) {

      }
    }

    releaseBusy();
  }

  /**
   * Polls up to 10 times at 10 ms, about 100 ms in total, while busy is set; an interrupted sleep
   * does not count toward the 10. If busy is still set afterwards it stays set, and the caller
   * proceeds anyway.
   */
  private void acquireBusy() {

    synchronized (stateLock) {

      int i = 0;

      while (busy && i < 10) {
        try {
          Thread.sleep(10);
          i++;
        } catch (InterruptedException e) {
        }
      }

      if (!busy) busy = true;
    }
  }

  /**
   * Runs under stateLock; enableTransports and disableTransports take it again, which Java
   * monitors allow for the same thread. After running is set to false, disableIfNotRunning always
   * goes on to disableTransports.
   */
  public void setRunning(final boolean running) {
    synchronized (stateLock) {

      if (running == this.running)
        return;

      this.running = running;

      if (running) enableTransports();
      else disableIfNotRunning();
    }
  }

  public boolean isRunning() {
      return running;
  }

  /**
   * Asks the backend whether a reader is ready and only turns its failure into TransportException;
   * removeAppId and syncRegistration ignore the returned value.
   */
  private boolean checkAppId(
          final long theAppId, final AddressingKind theAddressingKind, final TransportType theFlavour)
          throws TransportException {

    final boolean ret;

    synchronized (backendLock) {

      try {
        ret = backend.isReaderReady(theAppId, theAddressingKind, theFlavour);
      } catch (SdkDetailedException sdkException) {
        throw new TransportException(sdkException.getStatus());
      }
    }
    return ret;
  }

  /**
   * Any transport type other than the three handled gives false.
   */
  public boolean isHwEnabled(final com.telmerex.mobile.sdk.types.TransportType theFlavour) throws TransportException {

    switch (theFlavour) {
      case BLE_PERIPHERAL:
        return peripheralHwEnabled;

      case BLE_CENTRAL:
        return centralHwEnabled;

      case HCE:
        return hceHwEnabled;

      default:
        return false;
    }
  }

  /**
   * Like checkAppId but queries file availability; addAppId and syncRegistration ignore the result
   * and rely on the exception.
   */
  private boolean isAppIdActive(
          final long theAppId,
          final AddressingKind theAddressingKind,
          final com.telmerex.mobile.sdk.types.TransportType theFlavour)
          throws TransportException {

    final boolean ret;

    synchronized (backendLock) {
      try {
        ret = backend.isFileAvailable(theAppId, theAddressingKind, theFlavour);
      } catch (SdkDetailedException sdkException) {
        throw new TransportException(sdkException.getStatus());
      }
    }

    return ret;
  }

  /**
   * Syncs one file whatever its deploy status and whether or not the manager is running.
   */
  public void refreshFileTransports(final SdkFile file) {

    acquireBusy();

    synchronized (stateLock) {
      syncRegistration(file, TransportType.BLE_PERIPHERAL, peripheralAppIdMode);
      syncRegistration(file, TransportType.BLE_CENTRAL, centralAppIdMode);
      syncRegistration(file, TransportType.HCE, hceAppIdMode);
    }

    releaseBusy();
  }

  public void removeAppId(
           final long theAppId,
           final AddressingKind theAddressingKind,
           final TransportType theFlavour
           ) throws TransportException {

    // A backend failure throws here, before any mode flag changes.
    checkAppId(theAppId, theAddressingKind, theFlavour);

    // Only MobileAppIdMode clears a transport's flag; other addressing kinds just trigger the
    // re-sync below.
    if (theAddressingKind == AddressingKind.MobileAppIdMode) {
      if (theFlavour == TransportType.BLE_PERIPHERAL) {
        peripheralAppIdMode = false;
      } else if (theFlavour == TransportType.BLE_CENTRAL) {
        centralAppIdMode = false;
      } else if (theFlavour == TransportType.HCE) {
        hceAppIdMode = false;
      }
    }

    if (running) {
      enableTransports();
    } else {
      disableIfNotRunning();
    }
  }

  /**
   * Clears modes and registrations only; running, hardware and active flags stay, and the backend
   * is not called.
   */
  public void reset() {
    synchronized (stateLock) {
      peripheralAppIdMode = false;
      centralAppIdMode = false;
      hceAppIdMode = false;
      peripheralRegistrations.clear();
      centralRegistrations.clear();
      hceRegistrations.clear();
    }
  }

  public void addAppId(
          final long theAppId,
          final AddressingKind theAddressingKind,
          final TransportType theFlavour) throws TransportException {

        // A failed availability query throws before the mode flag is set.
        isAppIdActive(theAppId, theAddressingKind, theFlavour);

        if (theAddressingKind == AddressingKind.MobileAppIdMode) {

          if (theFlavour == TransportType.BLE_PERIPHERAL) {
            peripheralAppIdMode = true;
          } else if (theFlavour == TransportType.BLE_CENTRAL) {
            centralAppIdMode = true;
          } else if (theFlavour == TransportType.HCE) {
            hceAppIdMode = true;
          }
        }

      if (running) {
        enableTransports();
      } else {
        disableIfNotRunning();
      }
  }

  /**
   * Hardware-off states clear both flags, HW_ENABLED sets only the hardware flag, and ACTIVATED
   * and DEACTIVATED set hardware on while setting active to match. For example, ACTIVATED then
   * HW_ENABLED on HCE leaves hceActive true.
   */
  public void setTransportState(final TransportType type, final InterfaceState state) {

    if (type == TransportType.BLE_PERIPHERAL) {

      switch (state) {

        case UNKNOWN:
        case NOT_SUPPORTED:
        case NOT_HW_ENABLED:
          peripheralActive = false;
          peripheralHwEnabled = false;
          break;

          case HW_ENABLED:
          peripheralHwEnabled = true;
          break;

        case ACTIVATED:
          peripheralActive = true;
          peripheralHwEnabled = true;
          break;

          case DEACTIVATED:
        peripheralActive = false;
        peripheralHwEnabled = true;
          break;
      }

    } else if (type == TransportType.BLE_CENTRAL) {

      switch (state) {

        case UNKNOWN:
        case NOT_SUPPORTED:
        case NOT_HW_ENABLED:
          centralActive = false;
          centralHwEnabled = false;
          break;

        case HW_ENABLED:
          centralHwEnabled = true;
          break;

        case ACTIVATED:
          centralActive = true;
          centralHwEnabled = true;
          break;

        case DEACTIVATED:
          centralActive = false;
          centralHwEnabled = true;
          break;
      }

    } else if (type == TransportType.HCE) {

      switch (state) {

        case UNKNOWN:
        case NOT_SUPPORTED:
        case NOT_HW_ENABLED:
          hceActive = false;
          hceHwEnabled = false;
          break;

        case HW_ENABLED:
          hceHwEnabled = true;
          break;

      case ACTIVATED:
        hceActive = true;
        hceHwEnabled = true;
        break;

      case DEACTIVATED:
          hceActive = false;
        hceHwEnabled = true;
        break;
      }
    }
  }

  /**
   * Any transport type other than the three handled gives false.
   */
  public boolean isTransportActive(final TransportType theFlavour) throws TransportException {
    switch (theFlavour) {
      case BLE_PERIPHERAL:
        return peripheralActive;

      case BLE_CENTRAL:
        return centralActive;

      case HCE:
        return hceActive;

      default:
        return false;
    }
  }

  /**
   * A file is registered only when it is flagged and its transport is in app-id mode; otherwise
   * any entry is removed. For example, if F1 and F2 are both in project 7 and flagged, F1 is added
   * and the backend queried, while F2 finds 7 already present and is added without a query.
   * Unflagging F1 later removes its entry, but since F2 still maps to 7, no backend check is made.
   */
  private void syncRegistration(
          final SdkFile file,
          final TransportType flavour,
          final boolean appIdMode) {

    synchronized (stateLock) {

      final boolean searching = file.isFlagged() && appIdMode;
      final HashMap map;

      if (flavour == TransportType.BLE_PERIPHERAL) {
        map = peripheralRegistrations;
      } else if (flavour == TransportType.BLE_CENTRAL) {
        map = centralRegistrations;
      } else if (flavour == TransportType.HCE) {
        map = hceRegistrations;
      } else {
        return;
      }

      if (map == null)
        return;

      if (!searching) {

        if (map.containsKey(file.getIdString())) {

          try {

            String fileId = file.getIdString();

            if (fileId == null)
              return;

            // Read before removal so the project number can be tested against the remaining
            // entries.
            long appId = (Long) map.get(fileId);

            map.remove(file.getIdString());

            // Another file still holds this project, so the backend is not checked.
            if (map.containsValue(appId))
              return;

            checkAppId(file.getProjectNumber(), AddressingKind.ProjectIdMode, flavour);

          } catch (TransportException sdkException) {

          } catch (Exception ex) {
          }
        }

      } else {

        if (map.containsValue(file.getProjectNumber())) {

          // The project is already registered through another file, so this file is recorded
          // without a backend query.
          map.put(file.getIdString(), file.getProjectNumber());

        } else if (map.get(file.getIdString()) == null) {

          try {

            // The entry is added before the query so that a failure can undo it in the catch
            // below.
            map.put(file.getIdString(), file.getProjectNumber());
            isAppIdActive(file.getProjectNumber(), AddressingKind.ProjectIdMode, flavour);

          } catch (TransportException sdkException) {
              map.remove(file.getIdString());
          }
        }
      }
    }
  }
}
