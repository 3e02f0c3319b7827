package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

/**
 * A GATT session with a broker: connect, enable notifications on the read characteristic, run the
 * connection and authentication sequences, then exchange command frames (write characteristic out,
 * notifications back). The protocol steps are template methods; EccBrokerSession and
 * KeyObtainBrokerSession replace the ones their protocol does differently. This class itself speaks
 * the partially/fully encrypted protocol: frames are packed with the session's CryptoState once
 * encryption is enabled.
 */
class TRBrokerSession
{
    interface SessionStartListener
    {
        void onSessionStart(TRBrokerSession session);
    }

    interface SessionAuthenticatedListener
    {
        void onSessionAuthenticated(TRBrokerSession session);
    }

    interface SessionEndedListener
    {
        void onSessionEnded(TRBrokerSession session, DeviceErrorInfo sessionRecord);
    }

    interface ResultDelegate
    {
        void onComplete(TRError error, Object result);
    }

    interface DataDelegate
    {
        void onComplete(TRError error, byte[] data);
    }

    interface RecordDelegate
    {
        void onComplete(DeviceErrorInfo sessionRecord);
    }

    interface PeripheralDelegate
    {
        void onComplete(UUPeripheral peripheral);
    }

    final BrokerPeripheral peripheral;
    ConnectionMode state = ConnectionMode.Disconnected;
    CryptoState connectionContext = new CryptoState();
    DeviceErrorInfo sessionState = new DeviceErrorInfo();
    boolean sessionLocked;
    boolean sessionStarting;
    SessionStartListener sessionStartListener;
    SessionAuthenticatedListener sessionAuthenticatedListener;
    SessionEndedListener sessionEndedListener;
    protected BluetoothGattCharacteristic frameSizeChar;
    protected BluetoothGattCharacteristic writeChar;
    private BrokerMessageResponseDelegate pendingResponse;
    private boolean ended;

    TRBrokerSession(BrokerPeripheral peripheral)
    {
        this.peripheral = peripheral;
        sessionState.sessionInfo = peripheral;
    }

    //------------------------------------------------------------------ starting sessions

    static void startConnection(DeviceScanner scanner, SessionConfig config)
    {
        TRBrokerSession session = SessionRegistry.obtainSession(config.device.getPeripheral(), config.operationRequest);
        if (session.state != ConnectionMode.Disconnected)
        {
            return;
        }
        session.sessionStartListener = TRBrokerSession::finishSessionSetup;
        session.sessionEndedListener = scanner::handleSessionEnded;
        session.startSession(config);
    }

    static void startAuthentication(DeviceScanner scanner, SessionConfig config)
    {
        TRBrokerSession session = SessionRegistry.obtainSession(config.device.getPeripheral(), config.operationRequest);
        if (session.state != ConnectionMode.Disconnected)
        {
            return;
        }
        session.sessionStartListener = s -> s.authenticate(config.operationRequest);
        session.sessionAuthenticatedListener = s -> scanner.storeDevice(config.device);
        session.sessionEndedListener = scanner::handleSessionEnded;
        session.startSession(config);
    }

    /** Sets the protocol this session speaks from what the broker advertises. */
    void setProtocolVersion()
    {
        if (connectionContext.encryptionMode == EncryptionMode.FullyEncrypted && !peripheral.isFullyEncryptedSupported()
                && peripheral.isPartiallyEncryptedSupported())
        {
            connectionContext.encryptionMode = EncryptionMode.PartiallyEncrypted;
        }
    }

    void startSession(SessionConfig config)
    {
        ended = false;
        sessionStarting = true;
        sessionState.locationHolder = config;
        sessionState.resetMetrics();
        sessionState.startTime = System.currentTimeMillis();
        if (config.operationRequest != null && config.operationRequest.authentication != null)
        {
            connectionContext.userCode = config.operationRequest.authentication.getCode();
            connectionContext.accessCode = config.operationRequest.authentication.getAccessCode();
            connectionContext.accessCodeText = connectionContext.accessCode;
        }
        // the device's credential, which the key-obtain start connection carries
        connectionContext.configurationCookies.add(config.device != null && config.device.getAuthCookie() != null ? config.device.getAuthCookie().getData() : null);
        state = ConnectionMode.Connecting;
        peripheral.connect(config.context, (p, error) -> {
            if (error != null)
            {
                end(39425);
                return;
            }
            state = ConnectionMode.ServiceDiscovery;
            p.discoverServices(this::setupCharacteristics);
        });
    }

    private void setupCharacteristics()
    {
        state = ConnectionMode.CharNotificationSetup;
        frameSizeChar = peripheral.getCharacteristic(BleUuids.ServiceUuid, BleUuids.ReadCharacteristicUuid);
        writeChar = peripheral.getCharacteristic(BleUuids.ServiceUuid, BleUuids.WriteCharacteristicUuid);
        if (frameSizeChar == null || writeChar == null)
        {
            end(39425);
            return;
        }
        peripheral.setNotify(frameSizeChar, (p, characteristic, error) -> onFrameReceived(characteristic.getValue()),
                (p, descriptor, error) -> {
                    if (error != null)
                    {
                        end(39425);
                        return;
                    }
                    state = ConnectionMode.Connected;
                    notifyConnected(peripheral, () -> performKeyExchange(keyResult -> {
                        if (keyResult != 0)
                        {
                            end(keyResult);
                            return;
                        }
                        startConnectionSequence(connectResult -> {
                            if (connectResult != 0)
                            {
                                end(connectResult);
                            }
                            else if (sessionStartListener != null)
                            {
                                sessionStartListener.onSessionStart(this);
                            }
                        });
                    }));
                });
    }

    void finishSessionSetup()
    {
        sessionStarting = false;
    }

    void authenticate(DKOperationRequest request)
    {
        if (request != null && request.authentication != null)
        {
            connectionContext.userCode = request.authentication.getCode();
            connectionContext.accessCode = request.authentication.getAccessCode();
            connectionContext.accessCodeText = connectionContext.accessCode;
        }
        state = ConnectionMode.Authenticating;
        runSetupSequence(setupResult -> {
            if (setupResult != 0)
            {
                end(setupResult);
                return;
            }
            runAuthenticateSequence(authResult -> {
                if (authResult != 0)
                {
                    end(authResult);
                    return;
                }
                completeSetup(completeResult -> {
                    if (completeResult != 0)
                    {
                        end(completeResult);
                        return;
                    }
                    state = ConnectionMode.Authenticated;
                    if (sessionAuthenticatedListener != null)
                    {
                        sessionAuthenticatedListener.onSessionAuthenticated(this);
                    }
                });
            });
        });
    }

    /** Starts a host session on an authenticated broker. */
    void startHostSession()
    {
        sessionState.locationHolder.phase = CommandPhase.HostSession;
    }

    //------------------------------------------------------------------ template methods

    protected void notifyConnected(UUPeripheral peripheral, VoidListener completion)
    {
        completion.onComplete();
    }

    protected void performKeyExchange(ResultListener completion)
    {
        completion.onResult(0);
    }

    protected void startConnectionSequence(ResultListener resultListener)
    {
        prepareStartConnection((result, command) -> {
            if (result != 0)
            {
                notifyBrokerError(resultListener, result);
                return;
            }
            sendBrokerCommand(command, (sendResult, response) -> {
                if (sendResult != 0)
                {
                    notifyBrokerError(resultListener, sendResult);
                    return;
                }
                notifyBrokerError(resultListener, parseReplyFrame(response instanceof byte[] ? (byte[]) response : new byte[0]));
            });
        });
    }

    protected void prepareStartConnection(PrepareCommandDelegate delegate)
    {
        BrokerCommand command = new BrokerCommand(BrokerCommandId.StartConnection);
        command.writeUnsignedByte(connectionContext.encryptionMode.value);
        respondPrepare(delegate, 0, command);
    }

    protected int parseReplyFrame(byte[] replyBytes)
    {
        sessionState.deviceData = replyBytes;
        return getSessionErrorCode(0);
    }

    protected void runSetupSequence(ResultListener resultListener)
    {
        ResultListener.notifyResult(resultListener, 0);
    }

    protected void runAuthenticateSequence(ResultListener resultListener)
    {
        startAuthentication(resultListener);
    }

    protected void startAuthentication(ResultListener completion)
    {
        connectionContext.encryptionEnabled = connectionContext.encryptionMode != EncryptionMode.Base;
        completion.onResult(0);
    }

    protected void completeSetup(ResultListener resultListener)
    {
        ResultListener.notifyResult(resultListener, 0);
    }

    protected BrokerCommand buildExecuteCommand()
    {
        BrokerCommand command = new BrokerCommand(BrokerCommandId.ObtainKeyExecute);
        if (connectionContext.obtainKeyPayload != null)
        {
            command.writeBytes(connectionContext.obtainKeyPayload);
        }
        return command;
    }

    protected void prepareRtcCookieCommand(PrepareCommandDelegate delegate)
    {
        BrokerCommand command = new BrokerCommand(BrokerCommandId.StartConnection);
        if (connectionContext.pendingPayload != null)
        {
            command.writeBytes(connectionContext.pendingPayload);
        }
        respondPrepare(delegate, 0, command);
    }

    protected byte[] encryptFrame(byte[] plainFrame)
    {
        return connectionContext.encryptionEnabled ? CryptoUtil.packMessage(connectionContext, plainFrame) : plainFrame;
    }

    protected void sendEncryptedFrame(byte[] encryptedFrame, BrokerFrameListener frameListener)
    {
        if (!connectionContext.encryptionEnabled)
        {
            respondFrame(frameListener, 0, encryptedFrame);
            return;
        }
        CryptoUtil.CryptoResult result = CryptoUtil.unpackMessage(connectionContext, encryptedFrame);
        notifyFrameResult(frameListener, result.data, result.status);
    }

    protected void sendCommandWithFrameCallback(BrokerCommand command, BrokerFrameListener frameListener)
    {
        if (command == null)
        {
            respondFrame(frameListener, 39679, null);
            return;
        }
        sendBrokerCommand(command, (result, response) ->
                respondFrame(frameListener, result, response instanceof byte[] ? (byte[]) response : null));
    }

    protected void notifyFrame(byte[] message, BrokerMessageResponseDelegate responseDelegate)
    {
        responseDelegate.onComplete(message == null ? getSessionErrorCode(39441) : 0, message);
    }

    //------------------------------------------------------------------ frames

    void sendBrokerCommand(BrokerCommand command, BrokerMessageResponseDelegate responseDelegate)
    {
        if (writeChar == null)
        {
            responseDelegate.onComplete(getSessionErrorCode(39425), null);
            return;
        }
        connectionContext.currentCommand = command;
        pendingResponse = responseDelegate;
        sessionState.lastCommand = command.commandId;
        sessionState.metrics.addBrokerCommandTimer();
        // a reply not in within the BLE operation's time allotment ends the wait as a communication failure
        UUTimer.startTimer(peripheral.getIdentifier() + ".BrokerReply", sessionState.locationHolder.bleTimeout, null, (t, info) -> {
            if (pendingResponse == responseDelegate)
            {
                pendingResponse = null;
                responseDelegate.onComplete(getSessionErrorCode(39425), null);
            }
        });
        peripheral.writeCharacteristic(writeChar, encryptFrame(command.toByteArray()), (p, characteristic, error) -> {
            if (error != null)
            {
                BrokerMessageResponseDelegate pending = pendingResponse;
                pendingResponse = null;
                if (pending != null)
                {
                    pending.onComplete(getSessionErrorCode(39425), null);
                }
            }
        });
    }

    private void onFrameReceived(byte[] frame)
    {
        UUTimer.cancelTimer(peripheral.getIdentifier() + ".BrokerReply");
        BrokerMessageResponseDelegate pending = pendingResponse;
        pendingResponse = null;
        if (pending == null)
        {
            return;
        }
        sendEncryptedFrame(frame, (result, plain) -> {
            if (result != 0)
            {
                pending.onComplete(getSessionErrorCode(result), null);
                return;
            }
            notifyFrame(plain, pending);
        });
    }

    int getSessionErrorCode(int code)
    {
        if (code != 0)
        {
            sessionState.exitCode = code;
        }
        return code;
    }

    void notifyBrokerError(ResultListener listener, int code)
    {
        ResultListener.notifyResult(listener, getSessionErrorCode(code));
    }

    void respondFrame(BrokerFrameListener listener, int code, byte[] frame)
    {
        if (listener != null)
        {
            listener.onFrame(code, frame);
        }
    }

    void notifyFrameResult(BrokerFrameListener listener, byte[] frame, int code)
    {
        respondFrame(listener, code, frame);
    }

    void respondPrepare(PrepareCommandDelegate delegate, int code, BrokerCommand command)
    {
        if (delegate != null)
        {
            delegate.onComplete(code, command);
        }
    }

    /** Records how far the broker's clock is from the phone's (seconds, phone minus broker). */
    void calculateClockAdjust(Long deviceTime)
    {
        if (deviceTime != null && deviceTime > 0)
        {
            connectionContext.clockAdjustment = (System.currentTimeMillis() - deviceTime) / 1000L;
            sessionState.brokerTime = deviceTime;
        }
    }

    //------------------------------------------------------------------ operations

    private TRError errorFor(int code)
    {
        return TRError.fromCodeWithMap(getSessionErrorCode(code));
    }

    void obtainKeyAndNotify(ResultDelegate delegate)
    {
        sendBrokerCommand(buildExecuteCommand(), (result, response) -> delegate.onComplete(errorFor(result), response));
    }

    void notifySecondaryOpen(ResultDelegate delegate)
    {
        BrokerCommand command = buildExecuteCommand();
        command.writeUnsignedByte(1);
        sendBrokerCommand(command, (result, response) -> delegate.onComplete(errorFor(result), response));
    }

    void writeRtcAndNotify(Long rtc, ResultDelegate delegate)
    {
        prepareRtcCookieCommand((result, command) -> {
            if (result != 0)
            {
                delegate.onComplete(errorFor(result), null);
                return;
            }
            command.writeLong(rtc != null ? rtc : System.currentTimeMillis() / 1000L, 4);
            sendBrokerCommand(command, (sendResult, response) -> delegate.onComplete(errorFor(sendResult), response));
        });
    }

    void sendHostCommand(byte[] data, DataDelegate delegate)
    {
        sendCommandWithFrameCallback(new BrokerCommand(data), (result, frame) -> delegate.onComplete(errorFor(result), frame));
    }

    void sendReadMemory(byte[] data, DataDelegate delegate)
    {
        BrokerCommand command = new BrokerCommand(BrokerCommandId.ReadMemory, BrokerCommandId.ReadMemoryError);
        command.writeBytes(data);
        sendCommandWithFrameCallback(command, (result, frame) -> delegate.onComplete(errorFor(result), frame));
    }

    void readPeripheralData(Context context, long interval, PeripheralDelegate delegate)
    {
        peripheral.readRssi(p -> delegate.onComplete(p));
    }

    //------------------------------------------------------------------ state

    TRDevice getDevice()
    {
        SessionConfig config = sessionState.locationHolder;
        return config != null ? config.device : null;
    }

    boolean isSessionLocked()
    {
        return sessionLocked;
    }

    void interruptSession(RecordDelegate delegate)
    {
        endSession();
        if (delegate != null)
        {
            delegate.onComplete(sessionState);
        }
    }

    void endSession()
    {
        end(0);
    }

    void disconnectPeripheral()
    {
        state = ConnectionMode.Disconnecting;
        peripheral.disconnect();
        state = ConnectionMode.Disconnected;
        SessionRegistry.removeSession(this);
    }

    private void end(int code)
    {
        if (ended)
        {
            return;
        }
        ended = true;
        pendingResponse = null;
        getSessionErrorCode(code);
        sessionLocked = false;
        sessionStarting = false;
        disconnectPeripheral();
        if (sessionEndedListener != null)
        {
            sessionEndedListener.onSessionEnded(this, sessionState);
        }
    }
}
