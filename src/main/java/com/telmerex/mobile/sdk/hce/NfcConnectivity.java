/*
 * Runs Android host card emulation for the SDK: it decides once whether HCE is usable, keeps a
 * synchronized list of HceSession entries keyed by app id and addressing mode, and adds or removes
 * each session's AID in the dynamic CATEGORY_OTHER AID group of the NfcHceHandler component.
 * Adapter on/off broadcasts and callbacks from the bound NfcHceExchange service (data received,
 * reader connected, reader session ended) feed recheckStatesAndServices, a state machine over
 * HceState that reports its transitions through HceListener. While a reader is connected, enable
 * and disable requests are parked in busy states and applied after the reader leaves. Construct
 * the object, call bindHceService to start the exchange service and run the first state
 * evaluation, and call onReady to remove all AIDs and release the receiver and the binding.
 */
package com.telmerex.mobile.sdk.hce;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;

import com.telmerex.mobile.sdk.plugin2.AddressingMode2;
import com.telmerex.mobile.sdk.hcewrapper.HceException;
import com.telmerex.mobile.sdk.hcewrapper.HceListener;
import com.telmerex.mobile.sdk.hcewrapper.HceSession;
import com.telmerex.mobile.sdk.hcewrapper.HceUtil;
import com.telmerex.mobile.sdk.hcewrapper.HceWrapperException;

import com.telmerex.mobile.sdk.model2.EmulatorDetector;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as the HceEventListener that the exchange service calls back, so reader traffic and session
 * ends arrive through onDataReceived, onResponseReceived and onStateChanged below.
 */
public final class NfcConnectivity implements HceEventListener
{

    /**
     * Static switch that gates every logDebug and logException call in this class; as a static
     * field it defaults to false and is shared by all instances.
     */
    static private boolean logEnabled;

    /**
     * Fixed two-byte reply that onDataReceived sends back when a command names no known session or
     * a session that is not exactly ServiceStateEnabled.
     */
    private static final byte[] failureResponse = new byte[] { (byte) 0x6F, (byte) 0x00 };
    /**
     * Gives the anonymous ServiceConnection a handle on the outer instance, since inside that
     * class "this" would mean the connection itself.
     */
    private final NfcConnectivity owner = this;
    private PackageManager packageManager;
    private CardEmulation cardEmulation;
    private NfcAdapter nfcAdapter;
    /**
     * Component whose dynamic AID group is edited by every register and remove call;
     * checkHceConfiguration also requires it to be declared with the NFC bind permission.
     */
    private ComponentName hceServiceName;
    /**
     * Exchange service component; checkHceConfiguration only requires it to be declared, and
     * bindHceService starts and binds it.
     */
    private ComponentName exchangeServiceName;
    private Context context;
    private boolean hceSupported;
    /**
     * Raw list of HceSession entries, wrapped as a synchronized list; multi-step scans and edits
     * still take lock because the wrapper only guards single calls.
     */
    private List services;
    private HceListener callback;
    /**
     * Guards scans and edits of services; it is a separate monitor from the one the synchronized
     * methods take, so many methods hold both.
     */
    private final Object lock;
    /**
     * Current state of the lifecycle machine driven by recheckStatesAndServices; it starts as
     * HceStateInit.
     */
    private HceState hceState;
    private boolean nfcEnabled;
    /**
     * Set once the adapter has been read; cleared again when the init path finds NFC switched off.
     */
    private boolean nfcStateKnown;
    /**
     * True from onResponseReceived until onStateChanged or an adapter change; while true,
     * enableAid and disableAid only park requests in busy states.
     */
    private boolean connected;
    /**
     * Taken from the last accepted onDataReceived call and reused for the callbacks in
     * sendApduResponse and onStateChanged.
     */
    private UUID sessionId;
    /**
     * Holds the last reason passed to onStateChanged; 0xFF until the first one arrives.
     */
    private int statusCode;
    /**
     * Mirror of the adapter's on/off state, written by the receiver and by updateNfcEnabled; null
     * until one of them runs.
     */
    private NfcAdapterState adapterState;

    /**
     * Reacts to adapter state broadcasts but reads isEnabled instead of the intent extra, so
     * transitional states count as off; onInterfaceChanged runs only when the mirrored value
     * actually flips. Example: a turning-on broadcast while adapterState is already Off changes
     * nothing, the later on broadcast calls onInterfaceChanged. The first broadcast after
     * construction always differs from the null start value.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction()))
            {
                NfcAdapterState nfcAdapterState =  nfcAdapter.isEnabled() ? NfcAdapterState.NfcAdapterStateOn : NfcAdapterState.NfcAdapterStateOff;
                if(adapterState != nfcAdapterState)
                {
                    adapterState = nfcAdapterState;
                    onInterfaceChanged();
                }
            }
        }
    };

    private static boolean serviceBound;
    private static HceLibExchangeInterface hceService;

    /**
     * Binding callbacks for the exchange service; the proxy and the bound flag are static, so they
     * are shared by every instance of this class.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            if (logEnabled)
            {
                logDebug("on Service Connected");
            }
            // Wraps the raw binder in the generated proxy that sendApduResponse and the callback
            // registration use.
            hceService = HceLibExchangeInterface.HceLibExchangeStub.asInterface(service);
            serviceBound = true;

            try
            {
                // Registers this instance for session callbacks; if this remote call fails it is
                // only logged, leaving the service bound but sending no events here.
                hceService.registerSessionCallback(owner);
            }
            catch (RemoteException exc)
            {
                if (logEnabled)
                {
                    logDebug("Remote Exception");
                }
            }
        }
        public void onServiceDisconnected(ComponentName className)
        {
            if (logEnabled)
            {
                logDebug("on Service Disconnected");
            }
            // Clearing both fields makes sendApduResponse skip the remote call until the service
            // connects again.
            hceService = null;
            serviceBound = false;
        }
    };

    /**
     * Checks its arguments, gets the adapter and the CardEmulation instance, builds the two
     * component names, registers the adapter receiver and computes HCE support once; any failure
     * is thrown as HceException and nothing is registered in that case.
     */
    public NfcConnectivity(Context context, HceListener cb) throws HceException
    {
        if(logEnabled)
        {
            logDebug("Create NfcConnectivity");
        }

        if (context == null)
        {
            //	No context.
            throw new HceException("Context not valid");
        }

        if (cb == null)
        {
            //	No callback object
            throw new HceException("Callback Object is not valid");
        }

        //	Store reference to context.
        this.context = context;
        this.callback = cb;

        // HceExceptions thrown inside this block are also caught below and wrapped again in a new
        // HceException.
        try
        {
            packageManager = this.context.getPackageManager();
            nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);

            if (nfcAdapter == null)
            {
                //	No NFC HW found
                throw new HceException("No NFC support found");
            }

            cardEmulation = CardEmulation.getInstance(nfcAdapter);

            if (cardEmulation == null)
            {
                //	No card emulation support
                throw new HceException("No Card emulation support found");
            }

            hceServiceName = new ComponentName(this.context, NfcHceHandler.class);
            exchangeServiceName = new ComponentName(this.context, NfcHceExchange.class);
        }
        catch (Exception exc)
        {
            //	Unable to get Card emulation
            throw new HceException(exc);
        }

        // Register state receiver
        IntentFilter filterStateChange = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // Stays registered until releaseReceivers runs from onReady.
        this.context.registerReceiver(adapterStateReceiver, filterStateChange);

        hceState = HceState.HceStateInit;
        // Computed once here; isHceSupported only returns this cached value, so later manifest or
        // feature changes are not seen.
        hceSupported = checkHceSupported();
        services = Collections.synchronizedList(new ArrayList());
        nfcEnabled = false;
        nfcStateKnown = false;
        lock = new Object();
        statusCode = 0xFF;
    }

    /**
     * startService before bindService keeps the exchange service running as a started service
     * beyond the binding; BIND_AUTO_CREATE creates it if needed. The connection arrives later and
     * asynchronously, so serviceBound stays false until onServiceConnected runs.
     */
    public void bindHceService()
    {
        Intent bindIntent = new Intent(this.context, NfcHceExchange.class);
        this.context.startService(bindIntent);
        this.context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Refresh the NFC adapter state and re-evaluate the HCE state.
        recheckNfcState();
    }

    public synchronized boolean isHceSupported()
    {
        return hceSupported;
    }

    /**
     * Decides HCE support in order: emulator reports true at once, then a missing adapter or a
     * missing system feature reports false, and the last word goes to checkHceConfiguration. Any
     * exception on the way makes the result false.
     */
    private boolean checkHceSupported()
    {
        try
        {
            if (EmulatorDetector.isEmulator())
            {
                //  always report success on emulators (tests!)
                return true;
            }
            else
            {
                if (nfcAdapter == null)
                {
                    //  no nfc adapter, so no hce support
                    return false;
                }
                else
                {
                    //  check if it is declared as feature
                    boolean hasFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
                    if (logEnabled) logDebug("HCE Support: Package Manager reports " + hasFeature);
                    if (!hasFeature)
                    {
                        return false;
                    }
                    else
                    {
                        //  check if it is configured properly in our xml
                        boolean checkConfig = checkHceConfiguration();
                        if (logEnabled) logDebug("HCE Support: Check config reports " + checkConfig);
                        if (!checkConfig)
                        {
                            return false;
                        }
                        else
                        {
                            if (logEnabled) logDebug("HCE Support: HCE supported ");
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception exc)
        {
            if (logEnabled) logDebug(exc.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Checks the manifest and then probes the platform: NfcHceHandler must require
     * BIND_NFC_SERVICE, carry the HostApduService meta-data key and have an xml resource named
     * apduservice, and NfcHceExchange must be declared. Only then does it try to register a sample
     * AID, returning whether the platform accepted it.
     */
    private boolean checkHceConfiguration()
    {
        if (packageManager == null)
        {
            return false;
        }

        try
        {
            //	Check service configuration in Manifest.
            ServiceInfo info = packageManager.getServiceInfo(hceServiceName, PackageManager.GET_META_DATA);

            //	Check if service is declared in manifest correctly
            boolean valid = false;
            //	Service found. Check service permission to be nfc service.
            Bundle info1 = info.metaData;
            String permission = info.permission;

            if (permission != null &&
                    permission.equals(Manifest.permission.BIND_NFC_SERVICE))
            {
                //	Permission given. Check if "host_apdu_service" meta-data exists.
                Set<String> metaDataKeys = info1.keySet();
                for (String key : metaDataKeys)
                {
                    if (key.equals(android.nfc.cardemulation.HostApduService.SERVICE_META_DATA))
                    {
                        //	Key found. Check Resources if file exists which points to
                        //	additional card emulation configuration.
                        int identifier = context.getResources().getIdentifier("apduservice", "xml", context.getPackageName());
                        // getIdentifier returns 0 when no resource of that name and type exists in
                        // the package.
                        if (identifier != 0)
                        {
                            //	File exists. can go on
                            valid = true;
                        }
                    }
                }
            }

            if (!valid)
            {
                return false;
            }
            // Only checks that the exchange service is declared; the result is discarded and a
            // missing declaration throws into the catch.
            packageManager.getServiceInfo(exchangeServiceName, 0);
        }
        catch (PackageManager.NameNotFoundException exc)
        {
            //	Service not declared in the manifest
            return false;
        }

        // Current dynamic AIDs of the component; null is treated as an empty list so the probe can
        // append to it.
        List<String> aids = cardEmulation.getAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);
        if (aids == null)
        {
            aids = new ArrayList<>();
        }

        // Throwaway session with app id 0 in ProjectIdMode, used only to build a sample AID that
        // tests whether dynamic registration works for this component.
        HceSession tmpService = new HceSession(0, AddressingMode2.ProjectIdMode);

        //	First check if new AID can be added to card emulation service.
        String newAid = null;
        try
        {
            newAid = tmpService.buildAid();
        }
        catch (HceWrapperException exc)
        {
            if(logEnabled) logDebug(exc.getLocalizedMessage());
        }
        aids.add(newAid);

        //	Register AID to card emulation.
        boolean success = cardEmulation.registerAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER, aids);

        // Undoes the probe after a successful registration. Example: existing [A, B] plus probe P
        // registers [A, B, P], then [A, B] is registered again; with no existing AIDs the whole
        // dynamic group is removed.
        if (success)
        {
            //	Registering was possible. remove AID again.
            aids.remove(newAid);
            if (aids.size() == 0)
            {
                //	No AIDs in service, so remove whole service.
                cardEmulation.removeAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);
            }
            else
            {
                //	AIDs already in service registered. re-register them again.
                cardEmulation.registerAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER, aids);
            }
        }
        return success;
    }

    /**
     * Resets adapterState to Off before reading, so a missing adapter leaves it Off; it becomes On
     * only when isEnabled returns true.
     */
    private synchronized boolean updateNfcEnabled()
    {
        // Assume not enabled
        adapterState = NfcAdapterState.NfcAdapterStateOff;

        if (nfcAdapter == null)
        {
            if(logEnabled) logDebug( "No NFC Adapter found");
            return false;
        }
        boolean isEnabled = nfcAdapter.isEnabled();

        if (isEnabled)
        {
            adapterState = NfcAdapterState.NfcAdapterStateOn;
        }

        return isEnabled;
    }

    /**
     * Marks the adapter state as known before running the state machine, which the InitStart case
     * requires.
     */
    private synchronized  void recheckNfcState()
    {
        nfcEnabled = updateNfcEnabled();
        nfcStateKnown = true;
        if(logEnabled)
        {
            logDebug("checkNfcAdapterState/recheckStatesAndServices");
        }
        recheckStatesAndServices();
    }

    /**
     * Retries registration for sessions left in the enabled-but-not-ready state while NFC was off
     * or unsupported. Each pass scans the list for the last such session, finds it again by key
     * and registers its AID; on success the machine becomes Active (notified once), the session
     * becomes ServiceStateEnabled and notifyDisabled is called for it. Passes are capped at the
     * list size, so a session whose registration keeps failing stays not ready and cannot loop
     * forever. Example: three sessions, two not ready: pass one handles the later one, pass two
     * the earlier one, pass three finds none and stops.
     */
    private void enableHceNotReadyServices()
    {
        synchronized (lock)
        {
            long appId = 0L;
            AddressingMode2 addressingMode = AddressingMode2.MobileAppIdMode;
            for (int n = 0; n < services.size(); n++)
            {
                // Search for services which are enabled but NFC was not ready
                boolean searching = false;
                // Re-entering the same monitor is allowed in Java, so this inner block adds no
                // further exclusion beyond the outer one.
                synchronized (lock)
                {
                    Iterator iterator = services.iterator();
                    while (iterator.hasNext())
                    {
                        HceSession checkService = (HceSession) iterator.next();
                        if (checkService.isNotReady())
                        {
                            appId = checkService.getAppId();
                            addressingMode = checkService.getMode();
                            searching = true;
                        }
                    }
                }
                if (!searching)
                {
                    break;
                }

                // addAid never adds a second entry with the same app id and mode, so this lookup
                // returns the entry the scan picked.
                HceSession service = findService(appId, addressingMode);
                if (service != null)
                {
                    if (registerAidOnNfc(service))
                    {
                        if (hceState != HceState.HceStateActive)
                        {
                            hceState = HceState.HceStateActive;
                            if (callback != null)
                            {
                                callback.notifyCallback(hceState);
                            }
                        }
                        service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateEnabled);
                        if (callback != null)
                        {
                            callback.notifyDisabled(appId, addressingMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pass structure as enableHceNotReadyServices, but for sessions parked as enabled-busy
     * because a reader was connected when enableAid ran; they are registered now and reported the
     * same way.
     */
    private void enablePendingServices()
    {
        synchronized (lock)
        {
            long appId = 0L;
            AddressingMode2 addressingMode = AddressingMode2.MobileAppIdMode;
            for (int n = 0; n < services.size(); n++)
            {
                // Search for services whose enabling was deferred while HCE was busy
                boolean searching = false;
                Iterator iterator = services.iterator();
                while (iterator.hasNext())
                {
                    HceSession checkService = (HceSession) iterator.next();
                    if (checkService.isEnabledBusy())
                    {
                        appId = checkService.getAppId();
                        addressingMode = checkService.getMode();
                        searching = true;
                    }
                }
                if (!searching)
                {
                    break;
                }

                HceSession service = findService(appId, addressingMode);
                if (service != null)
                {
                    if (registerAidOnNfc(service))
                    {
                        if (hceState != HceState.HceStateActive)
                        {
                            hceState = HceState.HceStateActive;
                            if (callback != null)
                            {
                                callback.notifyCallback(hceState);
                            }
                        }
                        service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateEnabled);
                        if (callback != null)
                        {
                            callback.notifyDisabled(appId, addressingMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies disable requests parked while a reader was connected: each disabled-busy session has
     * its AID removed and becomes ServiceStateDisabled on success, with no callback. Passes are
     * capped at the list size as in the enable helpers.
     */
    private void disablePendingServices()
    {
        synchronized (lock)
        {
            long appId = 0L;
            AddressingMode2 addressingMode = AddressingMode2.MobileAppIdMode;
            for (int n = 0; n < services.size(); n++)
            {
                boolean searching = false;
                // Search for services whose disabling was deferred while HCE was busy
                synchronized (lock)
                {
                    Iterator iterator = services.iterator();
                    while (iterator.hasNext())
                    {
                        HceSession checkService = (HceSession) iterator.next();
                        if (checkService.isDisabledBusy())
                        {
                            appId = checkService.getAppId();
                            addressingMode = checkService.getMode();
                            searching = true;
                        }
                    }
                }
                if (!searching)
                {
                    break;
                }

                HceSession service = findService(appId, addressingMode);
                if (service != null)
                {
                    if (disableAidOnNfc(service))
                    {
                        service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateDisabled);
                    }
                }
            }
        }
    }

    /**
     * Forwards the reply to the exchange service when it is bound and then always reports it
     * through notifyDataReceived with the current sessionId, even when the service is unbound or
     * the remote call failed. appId and mode are used only for that callback.
     */
    public void sendApduResponse(long appId, AddressingMode2 mode, byte[] response)
    {
        {
            try
            {
                if(serviceBound)
                {
                    hceService.sendResponse(response);
                }
                else
                {
                    if (logEnabled) logDebug("Service not found...");
                }
            }
            catch (RemoteException exception)
            {
                if(logEnabled) logException(exception);
            }

            if (callback != null)
            {
                callback.notifyDataReceived(appId, mode, response, sessionId);
            }
        }
    }

    /**
     * Runs from the adapter receiver after an on/off flip: rereads the adapter, moves enabled
     * sessions to not ready when NFC went off, clears the reader connection in both cases, runs
     * the state machine and then reports the new adapterState through notifyErrorEvent.
     */
    private synchronized void onInterfaceChanged()
    {
        if(logEnabled)
        {
            logDebug("Interface change detected..");
        }

        nfcEnabled = updateNfcEnabled();

        if(!nfcEnabled)
        {
            // Interface down -> set services not ready
            setServicesNotReady();
        }
        else
        {
            // Only the on branch marks the state as known; the off branch leaves the earlier value
            // in place.
            nfcStateKnown = true;
        }

        if(adapterState != null)
        {
            // Both cases clear the connection, because an adapter change in either direction ends
            // any reader session in progress.
            switch(adapterState)
            {
                case NfcAdapterStateOff:
                    setConnected(false);
                    break;
                case NfcAdapterStateOn:
                    setConnected(false);
                    break;
            }
        }

        recheckStatesAndServices();

        if(callback != null)
        {
            callback.notifyErrorEvent(adapterState);
        }

    }

    /**
     * True as soon as any session reports isEnabled; an empty list gives false.
     */
    private synchronized boolean hasActiveServices()
    {
        boolean hasActiveService = false;

        synchronized (lock)
        {
            Iterator iterator = services.iterator();
            while (iterator.hasNext())
            {
                HceSession service = (HceSession) iterator.next();
                if (service.isEnabled())
                {
                    hasActiveService = true;
                    break;
                }
            }
        }

        return hasActiveService;
    }

    private synchronized boolean isConnected()
    {
        return connected;
    }

    private synchronized  boolean isNfcEnabled()
    {
        return nfcEnabled;
    }

    private synchronized void setConnected(boolean mConnected)
    {
        this.connected = mConnected;
    }

    /**
     * Moves each session that reports isEnabled to the enabled-but-not-ready state and calls
     * notifyEnabledChanged for it; enableHceNotReadyServices later registers these again. Each
     * pass handles the last matching session, with passes capped at the list size.
     */
    private void setServicesNotReady()
    {
        synchronized (lock)
        {
            long appId = 0L;
            AddressingMode2 addressingMode = AddressingMode2.MobileAppIdMode;
            for (int n = 0; n < services.size(); n++)
            {
                // Search for enabled services
                boolean searching = false;
                Iterator n2 = services.iterator();
                while (n2.hasNext())
                {
                    HceSession checkService = (HceSession) n2.next();
                    if (checkService.isEnabled())
                    {
                        appId = checkService.getAppId();
                        addressingMode = checkService.getMode();
                        searching = true;
                    }
                }
                if (!searching)
                {
                    break;
                }
                HceSession service = findService(appId, addressingMode);
                if (service != null)
                {
                    service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateEnabled_HCE_not_ready);
                    if (callback != null)
                    {
                        callback.notifyEnabledChanged(appId, addressingMode);
                    }
                }
            }
        }
    }

    /**
     * Two-stage state machine. The first switch only resolves HceStateInitStart into NotSupported,
     * back to Init when NFC is off, or InitDone. The second switch acts on the state that results,
     * flushing parked requests when NFC is on and moving between Active, Connected, Disconnected
     * and Idle. A NotActive result is reported and then collapsed to Idle, or to Init when NFC is
     * off, so callers never see it stored.
     */
    private synchronized void recheckStatesAndServices()
    {
        switch (hceState)
        {
            case HceStateInitStart:
                // Check if nfc state was checked
                if (nfcStateKnown)
                {
                    if (!isHceSupported())
                    {
                        hceState = HceState.HceStateErrorNotSupported;
                        if (callback != null)
                        {
                            callback.notifyCallback(hceState);
                        }
                    }
                    else
                    {
                        if (!nfcEnabled)
                        {
                            nfcStateKnown = false;
                            hceState = HceState.HceStateInit;
                            if (callback != null)
                            {
                                callback.notifyErrorEvent(adapterState);
                            }
                        }
                        else
                        {
                            hceState = HceState.HceStateInitDone;
                            if (callback != null)
                            {
                                callback.notifyCallback(hceState);
                            }
                        }
                    }
                }
                break;
        }

        if (logEnabled) logDebug("recheckStatesAndServices: state: " + hceState);

        switch (hceState)
        {
            // Stays Init when NFC is off or no session ends up enabled; only support plus an on
            // adapter plus at least one enabled session leads to Active.
            case HceStateInit:
                if (logEnabled)
                {
                    logDebug("------------------------");
                    logDebug("HCE Lib Init");
                    logDebug(" -> HCE HW enabled:" +  nfcEnabled);
                    logDebug(" -> HCE supported:" + hceSupported);
                    logDebug(" -> HCE connected:" + connected);
                    logDebug("------------------------");
                }
                // Check if HCE is supported?
                if (!isHceSupported())
                {
                    hceState = HceState.HceStateErrorNotSupported;
                    if (callback != null)
                    {
                        callback.notifyCallback(hceState);
                    }
                }
                else
                {
                    //Check if NFC adapter is present and enabled?
                    if (!nfcEnabled)
                    {
                        nfcStateKnown = false;
                        // Clearing nfcStateKnown and reporting the adapter state through
                        // notifyErrorEvent leaves the machine waiting for the next adapter change.
                        hceState = HceState.HceStateInit;
                        if (callback != null)
                        {
                            callback.notifyErrorEvent(adapterState);
                        }
                    }
                    else
                    {
                        // Check if not ready registered services can be re- enabled and enable them
                        enableHceNotReadyServices();
                        // Check if pending registered services can be enabled and enable them
                        enablePendingServices();
                        // Check if pending registered services can be disabled and disable them
                        disablePendingServices();
                        if (hasActiveServices())
                        {
                            // NFC enabled and active services registered -> go to active state
                            if (hceState != HceState.HceStateActive)
                            {
                                hceState = HceState.HceStateActive;
                                if (callback != null)
                                {
                                    callback.notifyCallback(hceState);
                                }
                            }
                        }
                    }
                }
                break;
            case HceStateInitDone:
                // Unlike the Init case, InitDone does nothing while NFC is off and stays InitDone.
                if (nfcEnabled)
                {
                    enableHceNotReadyServices();
                    enablePendingServices();
                    disablePendingServices();
                    if (hasActiveServices())
                    {
                        hceState = HceState.HceStateActive;
                        if (callback != null)
                        {
                            callback.notifyCallback(hceState);
                        }
                    }
                }
                break;
            // Idle only falls back to Init when the adapter is off; new sessions reach Active
            // through the next Init pass.
            case HceStateIdle:
                hceState = HceState.HceStateIdle;
                if (!isNfcEnabled())
                {
                    hceState = HceState.HceStateInit;
                }
                break;
            // A reader connection is reported as Connected first; if no session is enabled,
            // NotActive is reported right after and the final block turns it into Idle or Init.
            case HceStateActive:
                if (isConnected())
                {
                    hceState = HceState.HceStateConnected;
                    if (callback != null)
                    {
                        callback.notifyCallback(hceState);
                    }
                }
                if (!hasActiveServices())
                {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null)
                    {
                        callback.notifyCallback(hceState);
                    }
                }
                break;
            // When the reader has gone, Disconnected is reported, the machine returns to Active
            // and the requests parked during the session are applied. Example: Active, reader
            // connects via onResponseReceived and the state becomes Connected; onStateChanged
            // clears the connection, Disconnected is reported and the state is back to Active or,
            // with no enabled session left, NotActive and then Idle.
            case HceStateConnected:
                if (logEnabled) logDebug("in state connected, connected:" + isConnected());
                if (!isConnected())
                {
                    hceState = HceState.HceStateDisconnected;
                    if (callback != null)
                    {
                        if (logEnabled) logDebug("in state connected, but no longer connected");
                        callback.notifyCallback(hceState);
                    }
                    hceState = HceState.HceStateActive;
                    if (nfcEnabled)
                    {
                        if (logEnabled) logDebug("checkForPendingHceNotReadyEnabledServices");
                        // Check if not ready registered services can be re- enabled and enable them
                        enableHceNotReadyServices();
                        if (logEnabled) logDebug("checkForPendingEnabledServices");
                        // Check if pending registered services can be enabled and enable them
                        enablePendingServices();
                        if (logEnabled) logDebug("checkForPendingDisabledServices");
                        // Check if pending registered services can be disabled and disable them
                        disablePendingServices();
                    }
                }
                if (logEnabled) logDebug("in state connected, has active services:" + hasActiveServices());
                if (!hasActiveServices())
                {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null)
                    {
                        callback.notifyCallback(hceState);
                    }
                }
                if (logEnabled) logDebug("in state connected, done");
                break;
            // Reports Disconnected again and then settles on Active, or on Idle with its own
            // notification when no session is enabled.
            case HceStateDisconnected:
                hceState = HceState.HceStateDisconnected;
                if (callback != null)
                {
                    callback.notifyCallback(hceState);
                }
                hceState = HceState.HceStateActive;
                if (!hasActiveServices())
                {
                    hceState = HceState.HceStateIdle;
                    if (callback != null)
                    {
                        callback.notifyCallback(hceState);
                    }
                }
                break;
        }

        // NotActive is never kept: it becomes Idle, or Init when NFC is off, so the next pass
        // starts from a state the second switch handles.
        if (hceState == HceState.HceStateNotActive)
        {
            hceState = HceState.HceStateIdle;
            if (!isNfcEnabled())
            {
                hceState = HceState.HceStateInit;
            }
        }
        if (logEnabled) logDebug("end of function");
    }

    /**
     * Linear scan under lock that returns the first session matching both app id and mode, or null
     * when none does.
     */
    private HceSession findService(long appId, AddressingMode2 mode)
    {
        if(logEnabled)
        {
            logDebug("get Service");
        }
        synchronized (lock)
        {
            if(logEnabled)
            {
                logDebug("get Service with lock");
            }
            HceSession service = null;
            Iterator iterator = services.iterator();
            while (iterator.hasNext())
            {
                service = (HceSession) iterator.next();
                if (service.getAppId() == appId && service.getMode() == mode)
                {
                    return service;
                }
            }
            if(logEnabled)
            {
                logDebug("service no found with lock");
            }
            return null;
        }
    }

    private void logException(Throwable th)
    {
        HceUtil.logException(NfcConnectivity.class.getSimpleName(), th);
    }

    private void logDebug(String message)
    {
        HceUtil.logDebug(NfcConnectivity.class.getSimpleName(), message);
    }

    /**
     * Tear-down entry point: removes every session with the forced flag, so no notifyBusy calls
     * are made, then unbinds the exchange service and unregisters the adapter receiver.
     */
    @Override
    public void onReady()
    {
        removeAllAids(true);
        releaseReceivers();
    }

    /**
     * Each release has its own try block, so an exception from one, for example a receiver that is
     * not registered, does not skip the other.
     */
    private void releaseReceivers()
    {
        if(context != null)
        {
            if(serviceConnection != null)
            {
                try
                {
                    context.unbindService(serviceConnection);
                }
                catch (Exception exc)
                {
                    if(logEnabled) logDebug("Error while unbind service :" + exc);
                }
            }

            if(adapterStateReceiver != null)
            {
                try
                {
                    context.unregisterReceiver(adapterStateReceiver);
                }
                catch (Exception exc)
                {
                    if(logEnabled) logDebug("Error while unregister receiver :" + exc);
                }
            }
        }
    }

    /**
     * Records a session without touching NFC: an existing entry with the same key is reset to
     * ServiceStateAdded, otherwise a new one is appended, which keeps keys unique in the list.
     * notifyAdded is called in both cases; enableAid must follow to register the AID.
     */
    public void addAid(long appId, AddressingMode2 mode) throws HceException
    {
        synchronized (lock)
        {
            if(logEnabled)
            {
                logDebug("add AID ");
            }
            HceSession service = findService(appId, mode);
            if (service != null)
            {
                // AID already registered
                service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateAdded);
            }
            else
            {
                // AID does not exists create new service
                service = new HceSession(appId, mode);
                service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateAdded);
                services.add(service);
            }

            if (callback != null)
            {
                callback.notifyAdded(service.getAppId(), service.getMode());
            }
        }
    }

    /**
     * Enabling takes one of three paths: with a reader connected the session is parked as
     * enabled-busy; with NFC off or HCE unsupported it becomes enabled-but-not-ready; otherwise
     * its AID is registered now, and a refused registration throws. Only the immediate path
     * returns true and calls notifyDisabled. The state machine then runs so parked or newly
     * enabled sessions change the overall state.
     */
    public synchronized boolean enableAid(long appId, AddressingMode2 mode) throws HceException
    {
        boolean success = false;
        synchronized (lock)
        {
            if(logEnabled)
            {
                logDebug("enable AID called");
            }

            HceSession service;
            service = findService(appId, mode);
            if (service == null)
            {
                //Requested service not found
                throw new HceException("Service not found");
            }

            if (!isConnected())
            {
                if (isNfcEnabled() && isHceSupported())
                {
                    success = registerAidOnNfc(service);
                    if (!success)
                    {
                        throw new HceException("Unable to enable service with identifier " +
                                service.getAppId() + " and mode " + service.getMode());
                    }

                    service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateEnabled);
                }
                else
                {
                    // NFC not enabled or HCE not supported: set service as enabled and not ready
                    service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateEnabled_HCE_not_ready);
                }
            }
            else
            {
                // set service as hce busy
                service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateEnabled_HCE_busy);
            }

            if (success)
            {
                if(callback != null)
                {
                    callback.notifyDisabled(service.getAppId(), service.getMode());
                }
            }
        }

        recheckStatesAndServices();
        return success;
    }

    /**
     * Disabling with no reader connected removes the AID now and throws if the platform refuses;
     * with a reader connected the session is parked as disabled-busy and false is returned.
     * notifyEnabledChanged fires only when the session was not already in a busy or not-ready
     * state before this call; the state machine runs afterwards.
     */
    public synchronized boolean disableAid(long appId, AddressingMode2 mode, boolean removeForced) throws HceException
    {
        boolean successReturn = false;
        synchronized (lock)
        {
            if (logEnabled)
            {
                logDebug("disable AID called");
            }

            HceSession service = findService(appId, mode);
            if (service == null)
            {
                //  Requested service not found
                throw new HceException("Service not found");
            }

            if (logEnabled)
            {
                logDebug("disable AID called after get service");
            }

            boolean success = false;
            // Read before the state change below, because the notification decision depends on the
            // state the session had on entry.
            boolean hasPendingService = service.isDisabledBusy() || service.isEnabledBusy() || service.isNotReady();

            //	Check if a reader is connected.
            if (!isConnected())
            {
                //  not busy, disable service
                success = disableAidOnNfc(service);

                if (!success)
                {
                    //  Unable to disable service on NFC adapter
                    throw new HceException("Unable to disable service with identifier " +
                            service.getAppId() + " and mode " + service.getMode());
                }

                service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateDisabled);
            }
            else
            {
                // Set service to disabled busy
                service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateDisabled_HCE_busy);
            }

            if (logEnabled)
            {
                logDebug("disable AID called with status " + success + " pending service: " + hasPendingService);
            }

            if (!hasPendingService)
            {
                if (callback != null)
                {
                    callback.notifyEnabledChanged(service.getAppId(), service.getMode());
                }
            }
            successReturn = success;
        }

        recheckStatesAndServices();
        if (logEnabled)
        {
            logDebug("return disable AID called with status " + successReturn);
        }

        return successReturn;
    }

    /**
     * Removal leaves busy sessions untouched and returns without an error. An enabled session is
     * disabled first; an HceException from disableAid propagates and leaves it in the list. If
     * disableAid parked it as disabled-busy because a reader is connected, the AID is removed from
     * NFC at once, since the entry disappears and would never be flushed. Non-forced removal runs
     * the state machine and ends with notifyBusy; forced removal sets Disabled directly and sends
     * no notification.
     */
    public synchronized void removeAid(long appId, AddressingMode2 mode, boolean removeForced) throws HceException
    {
        synchronized (lock)
        {
            if(logEnabled)
            {
                logDebug("Remove AID, silent:" + removeForced);
            }

            HceSession service = findService(appId, mode);
            if (service == null)
            {
                //  Requested service not found
                throw new HceException("Service not found");
            }


            if (service.isHceBusy())
            {
                // Service is in busy state
                if(logEnabled)
                {
                    logDebug("service is in busy state..");
                }
                return;
            }

            if (service.isEnabled()) // Disable service if it is enabled
            {
                disableAid(service.getAppId(), service.getMode(), removeForced);
                if (service.isDisabledBusy())
                {
                    // Service is removed, so deregister its AID now instead of deferring
                    disableAidOnNfc(service);
                }
                if (removeForced)
                {
                    service.setState(com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateDisabled);
                }
                else
                {
                    recheckStatesAndServices();
                }
            }

            // The entry leaves the list whether or not it was enabled; only the busy case above
            // keeps it.
            services.remove(service);
            if (!removeForced)
            {
                if (!removeForced && callback != null)
                {
                    callback.notifyBusy(service.getAppId(), service.getMode());
                }
            }
        }
    }

    /**
     * Removes every session through removeAid, passing the forced flag on; exceptions for single
     * sessions are swallowed so the rest still get removed.
     */
    public synchronized void removeAllAids(boolean removeForced)
    {
        synchronized (lock)
        {
            if (logEnabled)
            {
                logDebug("Remove all AIDs -> silent:" + removeForced);
            }
            if (cardEmulation == null)
            {
                return;
            }

            if (hceServiceName == null)
            {
                return;
            }

            // Copies the keys first because removeAid deletes from services, and deleting while
            // iterating the list directly would throw ConcurrentModificationException.
            ArrayMap<Long, AddressingMode2> delServiceMap = new ArrayMap<>(services.size());
            for (HceSession service : (List<HceSession>) services)
            {
                delServiceMap.put(service.getAppId(), service.getMode());
            }

            for (Map.Entry<Long, AddressingMode2> serviceMap : delServiceMap.entrySet())
            {
                try
                {
                    removeAid(serviceMap.getKey(), serviceMap.getValue(), removeForced);
                }
                catch (HceException ignored)
                {

                }
            }
        }
    }

    /**
     * Handles a command from a reader for one session. The addressing byte maps 0x01 to
     * MobileAppIdMode and any other value to ProjectIdMode. An unknown session or one not exactly
     * ServiceStateEnabled (busy and not-ready states included) gets failureResponse through
     * sendApduResponse; otherwise the uuid becomes the current sessionId and the callback receives
     * notifyDataWritten and notifyEnabled.
     */
    @Override
    public void onDataReceived(long appId, byte addrMode, String uuid, byte[] txData)
    {
        if(logEnabled)
        {
            logDebug("--> Data in HCE Lib received:\n" + HceUtil.toHex(txData));
        }

        AddressingMode2 mode2 = AddressingMode2.ProjectIdMode;
        switch (addrMode)
        {
            case (byte) 0x01:
                mode2 = AddressingMode2.MobileAppIdMode;
                break;
        }

        synchronized (lock)
        {
            HceSession tmpService = findService(appId, mode2);
            if (tmpService == null)
            {
                if(logEnabled)
                {
                    logDebug("Service not found");
                }
                sendApduResponse(appId, mode2, failureResponse);
                return;
            }
            if (tmpService.getState() != com.telmerex.mobile.sdk.hcewrapper.HceState.ServiceStateEnabled)
            {
                if(logEnabled)
                {
                    logDebug("Service has wrong state -> State:" + tmpService.getState());
                }
                sendApduResponse(appId, mode2, failureResponse);
                return;
            }
        }
        // Set only after the session checks pass, so rejected commands keep the previous
        // sessionId; a malformed string makes UUID.fromString throw IllegalArgumentException.
        sessionId = UUID.fromString(uuid);

        // notify registered callback about data received
        if (callback != null)
        {
            callback.notifyDataWritten(appId, mode2, txData, sessionId);
            callback.notifyEnabled(appId, mode2, sessionId);
        }
    }

    /**
     * End of a reader session: stores the reason, clears the connection so the state machine can
     * leave Connected and flush parked requests, then reports the end with the last sessionId.
     * callback is non-null here because the constructor rejects null.
     */
    @Override
    public void onStateChanged(int reason)
    {
        statusCode = reason;
        setConnected(false);
        recheckStatesAndServices();
        callback.notifyRemoved(sessionId);
    }

    /**
     * Marks a reader as connected; from now on enableAid and disableAid only park requests, and
     * the state machine moves Active to Connected.
     */
    @Override
    public void onResponseReceived(long appId, byte mode, byte[] aid)
    {
        if(logEnabled)
        {
            logDebug("--> Connected to reader");
        }
        setConnected(true);

        recheckStatesAndServices();
    }

    /**
     * Supplies no binder of its own for this listener.
     */
    @Override
    public IBinder asBinder()
    {
        return null;
    }

    /**
     * Adds this session's AID to the component's current dynamic AID list and registers the whole
     * list again, since registerAidsForService sets the full group for the category. Example:
     * current [A] and session AID B register [A, B]; enabling B again registers [A, B] unchanged.
     * A failed buildAid returns false without touching NFC.
     */
    private boolean registerAidOnNfc(HceSession service)
    {
        List<String> aids = cardEmulation.getAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);
        if (aids == null)
        {
            aids = new ArrayList<>();
        }

        // add new AID to all AIDs already present in card emulation service
        String newAid = null;
        try
        {
            newAid = service.buildAid();
        }
        catch (HceWrapperException ignored)
        {
            return false;
        }
        if (!aids.contains(newAid))
        {
            aids.add(newAid);
        }

        // register new AIDs on android card emulation
        return cardEmulation.registerAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER, aids);
    }

    /**
     * Removes this session's AID from the current dynamic list; an empty remainder removes the
     * whole group, otherwise the remainder is registered again. Example: [A, B] minus B registers
     * [A]; [B] minus B removes the group. When the AID was not in the list, the same list is
     * registered again and the result still reflects the platform's answer.
     */
    private boolean disableAidOnNfc( HceSession service)
    {
        List<String> aids = cardEmulation.getAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);
        if (aids == null)
        {
            aids = new ArrayList<>();
        }

        // remove this service's AID from the AIDs present in card emulation service
        String newAid = null;
        try
        {
            newAid = service.buildAid();
        }
        catch (HceWrapperException ignored)
        {
            return false;
        }
        if (aids.contains(newAid))
        {
            aids.remove(newAid);
        }

        //	Register remaining AIDs to card emulation API
        boolean success = false;
        if(logEnabled)
        {
            logDebug("disable AID on NFC");
        }
        if (aids.isEmpty())
        {
            success = cardEmulation.removeAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);
        }
        else
        {
            success = cardEmulation.registerAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER, aids);
        }

        if (!success)
        {
            if(logEnabled)
            {
                logDebug("error during disable AID on NFC");
            }
        }
        return success;
    }
}
