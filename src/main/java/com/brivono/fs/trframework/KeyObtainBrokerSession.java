package com.brivono.fs.trframework;

/**
 * The Broker Session for obtaining a key from a device.
 */
class KeyObtainBrokerSession extends TRBrokerSession {

    protected KeyObtainBrokerSession(BrokerPeripheral peripheral) {
        super(peripheral);
    }

    /**
     * Loads the broker session and does internal construction of values.
     *
     * @param listener  The listener delegate for the result.
     */
    private void initSession(ResultListener listener) {
        connectionContext.encryptionMode = EncryptionMode.ReducedInstructionSet;
        connectionContext.encryptionEnabled = true;
        connectionContext.remoteNonce = lastNotifiedValue;
        connectionContext.localNonce = CryptoUtil.randomBytes(16);

        long now = System.currentTimeMillis();

        if (connectionContext.remoteNonce == null) {
            listener.onResult(39425);
            return;
        }

        connectionContext.kPinToken = TRDataCache.getInstance().getKPinToken2();
        if (connectionContext.kPinToken == null) {
            listener.onResult(39431);
            return;
        }

        connectionContext.kPinEncrypted = TRDataCache.getInstance().getKPinEncrypted2();
        if (connectionContext.kPinEncrypted == null) {
            listener.onResult(39432);
            return;
        }

        connectionContext.pdaEncryptionKey = TRDataCache.getInstance().getLegacyPdaEncryptionKey(now);
        if (connectionContext.pdaEncryptionKey == null) {
            listener.onResult(39433);
            return;
        }

        listener.onResult(0);
    }

    /**
     * Builds the first key block.
     * @return The first key block.
     */
    private byte[] buildFirstKeyBlock() {
        return ByteUtil.combine(connectionContext.remoteNonce, connectionContext.localNonce);
    }

    /**
     * Builds the second key block.
     * @return The second key block.
     */
    private byte[] buildSecondKeyBlock() {
        return ByteUtil.combine(ByteUtil.combine(connectionContext.kPinToken, connectionContext.remoteNonce),
                connectionContext.localNonce);
    }

    /**
     * Builds the inner payload that is wrapped by the start connection payload.
     * @param delegate  The delegate for the StartConnection command.
     * */
    private void buildStartConnectionPayload(PrepareCommandDelegate delegate) {
        byte[] cookieType0 = TRDataCache.getInstance().getLegacyCookieType0();

        if (cookieType0 == null) {
            delegate.onComplete(39435, null);
            return;
        }

        byte[] cookieType1 = TRDataCache.getInstance().getLegacyCookieType1();

        if (cookieType1 == null) {
            delegate.onComplete(39435, null);
            return;
        }

        byte[] configCookie = (byte[]) connectionContext.configurationCookies.get(0);

        if (configCookie == null) {
            delegate.onComplete(39443, null);
            return;
        }

        connectionContext.sessionAuthCode = CryptoUtil.computeMac(connectionContext.kPinToken,
                connectionContext.remoteNonce, connectionContext.sessionAuthInput);

        boolean activateTethering = sessionState.locationHolder.operationRequest.useTethering;

        TRDevice device = getDevice();
        if (device != null) {
            sessionState.locationHolder.tetheringTimeout = device.getTetheringTimeout();
        }

        int cnt = 1 + cookieType0.length +
                cookieType1.length +
                connectionContext.sessionAuthCode.length +
                4 + // encoded access code
                configCookie.length;

        if (activateTethering) {
            cnt += 2;
        }

        byte[] payload = new byte[cnt];

        int d = 0;

        d += ByteUtil.writeByte(payload, d, activateTethering ? 56 : 55);

        d += ByteUtil.copyBytes(cookieType0, 0, payload, d, cookieType0.length);
        d += ByteUtil.copyBytes(cookieType1, 0, payload, d, cookieType1.length);
        d += ByteUtil.copyBytes(connectionContext.sessionAuthCode, 0, payload, d,
                connectionContext.sessionAuthCode.length);
        byte[] authData = AccessCodeCodec.encode(connectionContext.accessCode);
        d += ByteUtil.copyBytes(authData, 0, payload, d, authData.length);
        d += ByteUtil.copyBytes(configCookie, 0, payload, d, configCookie.length);

        if (activateTethering) {
            ByteUtil.writeShort(0, payload, d, sessionState.locationHolder.tetheringTimeout);
        }

        delegate.onComplete(0, new BrokerCommand(payload));
    }

    @Override
    protected BrokerCommand buildExecuteCommand() {
        BrokerCommand command = new BrokerCommand(BrokerCommandId.ObtainKeyExecute);
        command.writeBytes(connectionContext.obtainKeyPayload);
        return command;
    }

    @Override
    protected void prepareStartConnection(PrepareCommandDelegate delegate) {
        initSession(errorId -> {
            if (errorId != 0) {
                delegate.onComplete(errorId, null);
                return;
            }

            buildStartConnectionPayload((errorId1, command) -> {
                if (errorId1 != 0) {
                    delegate.onComplete(errorId1, null);
                    return;
                }

                sendStartConnectionCommand(delegate, command.toByteArray());
            });
        });
    }

    /**
     * Sends the generated start connection command.
     *
     * @param delegate  The completion delegate.
     * @param payload   The raw payload of the command
     */
    private void sendStartConnectionCommand(PrepareCommandDelegate delegate, byte[] payload) {
        BrokerCommand command = new BrokerCommand(BrokerCommandId.StartConnection);
        command.writeUnsignedByte(connectionContext.encryptionMode.value);
        command.writeBytes(connectionContext.kPinEncrypted);
        command.writeBytes(connectionContext.pdaEncryptionKey);
        command.writeBytes(connectionContext.localNonce);

        connectionContext.frameCounter = 0;
        connectionContext.firstKeyBlock = buildFirstKeyBlock();
        connectionContext.secondKeyBlock = buildSecondKeyBlock();

        byte[] encoded = CryptoUtil.packMessage(connectionContext, payload);

        // Finally write the encoded payload...
        command.writeBytes(encoded);
        delegate.onComplete(0, command);
    }

    /**
     * The last notified value from the Broker.
     */
    private byte[] lastNotifiedValue = null;

    @Override
    protected void notifyConnected(UUPeripheral peripheral, VoidListener completion) {
        lastNotifiedValue = null;

        if (frameSizeChar == null) {
            completion.onComplete();
            return;
        }

        peripheral.readCharacteristic(frameSizeChar, sessionState.locationHolder.bleTimeout,
                (peripheral1, characteristic, err) -> {
                    this.lastNotifiedValue = characteristic.getValue();
                    completion.onComplete();
                });
    }

    @Override
    protected void performKeyExchange(ResultListener completion) {
        // This is handled before the start connection command.
        connectionContext.keyExchangeData = lastNotifiedValue;
        completion.onResult(0);
    }

    @Override
    protected byte[] encryptFrame(byte[] frameBytes) {
        return connectionContext.currentCommand.commandId == BrokerCommandId.StartConnection.value ?
                frameBytes : CryptoUtil.packMessage(connectionContext, frameBytes);
    }

    @Override
    protected void sendEncryptedFrame(byte[] encryptedFrame, BrokerFrameListener delegate) {
        CryptoUtil.CryptoResult result = CryptoUtil.unpackMessage(connectionContext, encryptedFrame);
        notifyFrameResult(delegate, result.data, result.status);
    }

    @Override
    protected int parseReplyFrame(byte[] replyBytes) {
        int errorId = 0;
        sessionState.deviceData = null;

        if (replyBytes.length >= 1) {
            int subCommand = ByteUtil.readUnsignedByte(replyBytes, 0);
            logDebug("parseStartConnectionSubCommand",
                        "SubCommand Response: %X", subCommand);

            if (sessionState.locationHolder.operationRequest.useTethering) {
                if (subCommand == 56) {
                    // Try to parse the tethering id
                    if (replyBytes.length >= 10) {
                        sessionState.deviceData = ByteUtil.slice(replyBytes, 2, 8);
                    }
                }

                if (sessionState.deviceData == null) {
                    TRFramework.logFrameworkDebug(KeyObtainBrokerSession.class,
                            "parseStartConnectionSubCommand",
                            "Failed to obtain tethering ID! SubCommand: " +
                                    Integer.toHexString(subCommand) + ", frame: " +
                                    ArgumentValidator.bytesToHex(replyBytes)
                    );

                    errorId = 39477;
                }
            }
        }

        return getSessionErrorCode(errorId);
    }

    @Override
    protected void startAuthentication(ResultListener completion) {
        completion.onResult(0);
    }

    @Override
    protected void prepareRtcCookieCommand(PrepareCommandDelegate delegate) {
        if (sessionState == null || sessionState.rawBatteryStatus == null) {
            // Without session state, fall back to the start connection command.
            initSession(errorId -> {
                if (errorId != 0) {
                    delegate.onComplete(errorId, null);
                    return;
                }

                sendStartConnectionCommand(delegate, connectionContext.pendingPayload);
            });
        } else {
            super.prepareRtcCookieCommand(delegate);
        }
    }

    private static void logDebug(String methodName, String format, Object... args) {
    }
}
