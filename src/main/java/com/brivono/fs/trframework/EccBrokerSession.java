/*
 * Runs a broker session in the NextGen protocol's ECC mode: it opens the connection, authorizes
 * the key and tunnels legacy device commands. startConnectionSequence sends a connect command with
 * a fresh phone nonce, and applyConnectResponse stores the device's reply, derives the session
 * nonce and key, and checks the signature on the device's public key. The setup and authenticate
 * sequences each build an authorization command from cached credentials plus a code encrypted with
 * the KPin token, then send it. Every step shares the inherited connectionContext and
 * sessionState. The connection must come first, because the KPin token and the nonces are only set
 * during it.
 */
package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;

/**
 * Broker session that connects and authorizes a key over the ECC mode of the NextGen protocol.
 *
 * <p>Legacy device commands are tunnelled inside
 * {@link NextGenProtocol.ProcessLegacyDeviceCommandInEccMode} envelopes.</p>
 */
class EccBrokerSession extends TRBrokerSession {

    /**
     * Only hands the peripheral to the base session; all session state used here is inherited.
     */
    protected EccBrokerSession(BrokerPeripheral peripheral) {
        super(peripheral);
    }

    // =========================================================================
    // Template method
    // =========================================================================
    /**
     * Nothing further is needed to complete setup in ECC mode; reports success right away.
     */
    @Override
    protected void completeSetup(ResultListener resultListener) {
        // ECC mode sends no extra command at this stage, so setup finishes with result 0 at once.
        ResultListener.notifyResult(resultListener, 0);
    }

    @Override
    protected void runSetupSequence(ResultListener resultListener) {
        // Two steps: build the device-module authorization, then send it. A nonzero prepare code
        // reaches the listener and nothing is sent.
        prepareDeviceModuleAuthorization((prepResult, activateCommand) -> {
            if (prepResult != 0) {
                notifyBrokerError(resultListener, prepResult);
                return;
            }

            sendBrokerCommand(activateCommand, new BrokerMessageResponseDelegate() {
                @Override
                public void onComplete(int activateResult, Object response) {
                    // The activation result is forwarded as it is, including 0 on success; the
                    // response body is not read.
                    notifyBrokerError(resultListener, activateResult);
                }
            });
        });
    }

    @Override
    protected void runAuthenticateSequence(ResultListener resultListener) {
        // Same two-step shape as setup, but with the user-PIN authorization command.
        prepareUserPinAuthorization((prepResult, authCommand) -> {
            if (prepResult != 0) {
                notifyBrokerError(resultListener, prepResult);
                return;
            }

            // Only the result code reaches the listener; the device's response object is ignored.
            sendBrokerCommand(authCommand, (BrokerMessageResponseDelegate) (authResult, response) ->
                    notifyBrokerError(resultListener, authResult));
        });
    }

    // =========================================================================
    // Connection lifecycle overrides
    // =========================================================================

    @Override
    protected void startConnectionSequence(ResultListener resultListener) {
        // Set before preparing, because applyConnectResponse copies this mode's value into
        // sessionState.connectionMode.
        connectionContext.encryptionMode = EncryptionMode.Ecc;

        prepareConnectCommand((prepResult, connectCommand) -> {
            if (prepResult != 0) {
                notifyBrokerError(resultListener, prepResult);
                return;
            }

            // Three outcomes: a send failure passes its code on, a correctly typed response is
            // applied, and anything else is reported as a mismatch.
            sendBrokerCommand(connectCommand, (BrokerMessageResponseDelegate) (connectResult, response) -> {
                if (connectResult != 0) {
                    notifyBrokerError(resultListener, connectResult);
                    return;
                }

                // Whatever code applyConnectResponse returns (0 or an error) becomes the
                // listener's result.
                if (response instanceof NextGenProtocol.ConnectResponseInEccMode) {
                    notifyBrokerError(resultListener,
                            applyConnectResponse((NextGenProtocol.ConnectResponseInEccMode) response));
                    return;
                }

                // A response of any other type, null included, gives code 39426.
                notifyBrokerError(resultListener, 39426);
            });
        });
    }

    @Override
    protected void sendCommandWithFrameCallback(BrokerCommand command,
                                                BrokerFrameListener frameListener) {
        // A null command is never sent; the listener gets 39679 and no frame.
        if (command == null) {
            respondFrame(frameListener, 39679, null);
            return;
        }

        // The whole legacy frame travels as a bytes field inside the ECC envelope.
        NextGenProtocol.ProcessLegacyDeviceCommandInEccMode process =
                NextGenProtocol.ProcessLegacyDeviceCommandInEccMode.newBuilder()
                        .setLegacyCommand(ProtobufUtils.toByteStringFromFrame(command))
                        .build();

        // The tunnel message and ack types replace the command's own, but the original commandId
        // is kept on the wrapper.
        BrokerCommand wrapped = new BrokerCommand(
                NextGenProtocol.TypeMsg.ProcessLegacyDeviceCommandTypeMsg,
                NextGenProtocol.TypeMsg.ProcessLegacyDeviceResponseTypeMsg,
                command.commandId
        );
        wrapped.writeBytes(process.toByteArray());

        // The result code and response are checked in turn, so a failed send never reaches the
        // type check.
        sendBrokerCommand(wrapped, (BrokerMessageResponseDelegate) (sendResult, response) -> {
            if (sendResult != 0) {
                respondFrame(frameListener, sendResult, null);
                return;
            }

            // The response must be the ECC legacy response type; anything else, including null,
            // gives 39426 with no frame.
            if (!(response instanceof NextGenProtocol.ProcessLegacyDeviceResponseInEccMode)) {
                respondFrame(frameListener, 39426, null);
                return;
            }

            NextGenProtocol.ProcessLegacyDeviceResponseInEccMode eccResponse =
                    (NextGenProtocol.ProcessLegacyDeviceResponseInEccMode) response;
            // Only the inner legacy bytes are returned, so the frame listener receives the raw
            // legacy response without its envelope.
            byte[] rawFrame = eccResponse.getLegacyResponse().toByteArray();
            respondFrame(frameListener, 0, rawFrame);
        });
    }

    @Override
    protected void sendEncryptedFrame(byte[] encryptedFrame,
                                      BrokerFrameListener frameListener) {
        // Decrypts the frame with the session context and hands on its result code and payload.
        CryptoUtil.CryptoResult result = CryptoUtil.unpackMessage(connectionContext, encryptedFrame);
        // The status and data from unpacking are passed on unchanged, a failure status included.
        respondFrame(frameListener, result.status, result.data);
    }

    @Override
    protected byte[] encryptFrame(byte[] plainFrame) {
        // All encryption state comes from connectionContext; this class adds none of its own.
        return CryptoUtil.packMessage(connectionContext, plainFrame);
    }

    // =========================================================================
    // Authentication prep
    // =========================================================================

    /**
     * Prepares an {@link NextGenProtocol.AuthorizeWithUserPinCodeCommandInEccMode} carrying the
     * key's identity, configuration and authorization credentials and the encrypted user code.
     */
    private void prepareUserPinAuthorization(PrepareCommandDelegate delegate) {
        // All three credentials are required. A missing identity or configuration gives 39435, a
        // missing authorization gives 39443, and no command is built.
        NextGenCredential.KeyIdentityCredential identity = TRDataCache.getInstance().getKeyIdentityCredential();
        if (identity == null) {
            respondPrepare(delegate, 39435, null);
            return;
        }

        NextGenCredential.KeyConfigurationCredential configuration =
                TRDataCache.getInstance().getKeyConfigurationCredential();
        if (configuration == null) {
            respondPrepare(delegate, 39435, null);
            return;
        }

        NextGenCredential.KeyAuthorizationCredentialWithSignature authorization =
                getAuthorizationCredential();
        if (authorization == null) {
            respondPrepare(delegate, 39443, null);
            return;
        }

        // Encrypt the user code with a key derived from the KPin token and the key serial number.
        long deviceSerial = TRDatabase.sharedInstance().getKeySerialNumber();
        // kPin is only loaded in prepareConnectCommand, so this needs a prior connect. The result
        // is kept in the context as well as sent.
        connectionContext.encryptedCode =
                CryptoUtil.buildNonce(connectionContext.kPin, deviceSerial, connectionContext.userCode);

        // Access code text that is missing or not numeric becomes 0 rather than failing the
        // preparation.
        int accessCode = NumberParser2.parseIntOrDefault(connectionContext.accessCodeText, 0);

        NextGenProtocol.AuthorizeWithUserPinCodeCommandInEccMode authCommand =
                NextGenProtocol.AuthorizeWithUserPinCodeCommandInEccMode.newBuilder()
                        .setIdentity(identity)
                        .setConfiguration(configuration)
                        .setAuthorization(authorization)
                        .setEncryptedPINByKUserDeviceSecretKeyMethodECB(
                                ProtobufUtils.toByteString(connectionContext.encryptedCode))
                        .setAccessCode(accessCode)
                        .setClockAjustment(connectionContext.clockAdjustment)
                        .build();

        // The command type's own protocol number is used as the command id.
        BrokerCommand message = new BrokerCommand(
                NextGenProtocol.TypeMsg.AuthorizeWithUserPinCodeCommandInEccModeTypeMsg,
                NextGenProtocol.TypeMsg.AuthorizeWithUserPinCodeResponseInEccModeTypeMsg,
                NextGenProtocol.TypeMsg.AuthorizeWithUserPinCodeCommandInEccModeTypeMsg.getNumber()
        );
        message.writeBytes(authCommand.toByteArray());

        // On success the delegate gets code 0 and the finished command, ready for
        // sendBrokerCommand.
        respondPrepare(delegate, 0, message);
    }

    // =========================================================================
    // Device module activation prep
    // =========================================================================

    /**
     * Prepares an {@link NextGenProtocol.AuthorizeWithDeviceModuleCodeCommandInEccMode} carrying the
     * key's credentials, the encrypted device code and the current key date/time.
     */
    private void prepareDeviceModuleAuthorization(PrepareCommandDelegate delegate) {
        // Same credential checks and error codes as the user-PIN preparation.
        NextGenCredential.KeyIdentityCredential identity = TRDataCache.getInstance().getKeyIdentityCredential();
        if (identity == null) {
            respondPrepare(delegate, 39435, null);
            return;
        }

        NextGenCredential.KeyConfigurationCredential configuration =
                TRDataCache.getInstance().getKeyConfigurationCredential();
        if (configuration == null) {
            respondPrepare(delegate, 39435, null);
            return;
        }

        NextGenCredential.KeyAuthorizationCredentialWithSignature authorization =
                getAuthorizationCredential();
        if (authorization == null) {
            respondPrepare(delegate, 39443, null);
            return;
        }

        // Same code encryption as prepareUserPinAuthorization.
        long deviceSerial = TRDatabase.sharedInstance().getKeySerialNumber();
        connectionContext.encryptedCode =
                CryptoUtil.buildNonce(connectionContext.kPin, deviceSerial, connectionContext.userCode);

        // Unlike the PIN command, this carries no access code or clock adjustment, only the
        // current time as the key's date and time.
        NextGenProtocol.AuthorizeWithDeviceModuleCodeCommandInEccMode authCommand =
                NextGenProtocol.AuthorizeWithDeviceModuleCodeCommandInEccMode.newBuilder()
                        .setIdentity(identity)
                        .setConfiguration(configuration)
                        .setAuthorization(authorization)
                        .setEncryptedDeviceCodeByKUserDeviceSecretKeyMethodECB(
                                ProtobufUtils.toByteString(connectionContext.encryptedCode))
                        .setKeyDateTime(ProtobufUtils.millisToDeviceDateTime(System.currentTimeMillis()))
                        .build();

        BrokerCommand message = new BrokerCommand(
                NextGenProtocol.TypeMsg.AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg,
                NextGenProtocol.TypeMsg.AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg,
                NextGenProtocol.TypeMsg.AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg.getNumber()
        );
        message.writeBytes(authCommand.toByteArray());

        respondPrepare(delegate, 0, message);
    }

    // =========================================================================
    // Connection setup helpers
    // =========================================================================

    /**
     * Prepares a {@link NextGenProtocol.ConnectCommandInEccMode} carrying the phone's public key
     * and a fresh 32-byte random phone nonce.
     */
    private void prepareConnectCommand(PrepareCommandDelegate delegate) {
        // The KPin token is stored in the context for the later code encryption. Without it the
        // prepare step fails with 39431 before any nonce is made.
        connectionContext.kPin = TRDatabase.sharedInstance().getKPinToken();
        if (connectionContext.kPin == null) {
            respondPrepare(delegate, 39431, null);
            return;
        }

        // Encryption is flagged on before the connect command is even sent.
        connectionContext.encryptionEnabled = true;
        // Generate the phone's 32-byte random nonce and bind it to the session context.
        connectionContext.phoneNonce = CryptoUtil.randomBytes(32);

        // Connect mode is Key. The stored public key and the new nonce are copied into protobuf
        // byte strings.
        NextGenProtocol.ConnectCommandInEccMode connectCommand = NextGenProtocol.ConnectCommandInEccMode.newBuilder()
                .setConnectMode(NextGenProtocol.EccConnectMode.Key)
                .setCommPhoneOrBasePublicKey(
                        ByteString.copyFrom(TRDatabase.sharedInstance().getPhonePublicKey()))
                .setPhoneOrBaseRandomNonce(ByteString.copyFrom(connectionContext.phoneNonce))
                .build();

        BrokerCommand message = new BrokerCommand(
                NextGenProtocol.TypeMsg.ConnectCommandInEccModeTypeMsg,
                NextGenProtocol.TypeMsg.ConnectResponseInEccModeTypeMsg,
                NextGenProtocol.TypeMsg.ConnectCommandInEccModeTypeMsg.getNumber()
        );
        message.writeBytes(connectCommand.toByteArray());

        respondPrepare(delegate, 0, message);
    }

    /**
     * Applies the device's {@link NextGenProtocol.ConnectResponseInEccMode} to the session state,
     * derives the session nonce and key, and verifies the device's public key signature.
     *
     * @return 0 on success, or an error code otherwise.
     */
    private int applyConnectResponse(NextGenProtocol.ConnectResponseInEccMode response) {
        // The whole serialized response is kept alongside the parsed fields.
        sessionState.rawPayload = response.toByteArray();
        sessionState.connectionMode = connectionContext.encryptionMode.value;
        // These narrowing casts keep the low 16 bits, so a reported value above 32767 is stored as
        // negative.
        sessionState.familyCode = (short) response.getFamilyCode();
        sessionState.productCode = (short) response.getProductCode();
        sessionState.firmwareVersion = (short) response.getFWVersion();
        sessionState.serialNumber = response.getSerialNumber();
        sessionState.systemCode = response.getSystemCode();
        sessionState.brokerTime = ProtobufUtils.timestampToMillis(response.getSessionTime());
        sessionState.rawBatteryStatus = response.getBatteryStatus().toByteArray();
        connectionContext.deviceRandomNonce = response.getDeviceRandomNonce().toByteArray();
        // Records the local time at which the response was applied, not the device's time.
        sessionState.connectSetupTime = System.currentTimeMillis();

        // Clear any broadcast left over from a previous session.
        connectionContext.broadcastStatus = null;
        connectionContext.broadcastLocationId = 0L;

        // Runs after brokerTime is stored, since it takes that value.
        calculateClockAdjust(sessionState.brokerTime);

        connectionContext.encryptionEnabled = true;
        // Must be set before buildSessionKey, which reads it. Both nonces need at least 16 bytes;
        // the phone nonce has 32, and the device nonce's length is not checked here.
        connectionContext.deviceNonce = response.getDeviceRandomNonce().toByteArray();
        connectionContext.sessionNonce = buildSessionKey();
        connectionContext.sessionKey = deriveSessionKey(response.getDeviceCommPublicKey().toByteArray());
        // A null key stops here with 39473, and the signature is not checked.
        if (connectionContext.sessionKey == null) {
            return getSessionErrorCode(39473);
        }

        // The nonce and key stay stored in the context even when this verification fails.
        return verifyConnectResponse(response);
    }

    /**
     * Verifies the signature over the device's ECC public key against the environment key
     * selected by {@link NextGenProtocol.ConnectResponseInEccMode#getCredentialSecretKeyVersionNumber()}.
     */
    private int verifyConnectResponse(NextGenProtocol.ConnectResponseInEccMode connectResponse) {
        // The response's key version number chooses which stored environment key checks the
        // signature; no key gives 39459.
        byte[] environmentPublicKey = TRDatabase.sharedInstance().fetchEnvironmentKey(
                connectResponse.getCredentialSecretKeyVersionNumber());
        if (environmentPublicKey == null) {
            return getSessionErrorCode(39459);
        }

        byte[] deviceCommPubKey = connectResponse.getDeviceCommPublicKey().toByteArray();
        // The signature covers the device's raw communication public key bytes.
        boolean isVerified = EcCrypto.verifySignature(
                environmentPublicKey, connectResponse.getDeviceCommPublicKeySignature().toByteArray(), deviceCommPubKey);

        // Both outcomes go through getSessionErrorCode: 0 on success, 39473 on a failed check.
        return getSessionErrorCode(isVerified ? 0 : 39473);
    }

    /**
     * Combines (XOR) the first 16 bytes of the phone nonce and the first 16 bytes of the device nonce: the 16-byte IV seed.
     */
    private byte[] buildSessionKey() {
        // Only bytes 0 to 15 of each nonce are used, so bytes 16 to 31 of the phone nonce play no
        // part here.
        byte[] phonePart = new byte[16];
        ByteUtil.copyBytes(connectionContext.phoneNonce, 0, phonePart, 0, 16);
        byte[] devicePart = new byte[16];
        ByteUtil.copyBytes(connectionContext.deviceNonce, 0, devicePart, 0, 16);

        return ByteUtil.mixKeys(phonePart, devicePart);
    }

    /**
     * Derives the ECC session key from the phone's private key, the device's public key and both nonces.
     */
    private byte[] deriveSessionKey(byte[] devicePublicKey) {
        // Both nonces go into the derivation along with the key pair, so a new connect with a
        // fresh phone nonce gives a different key.
        byte[] phonePrivate = TRDatabase.sharedInstance().getPhonePrivateKey();
        return EcCrypto.deriveSessionKey(
                phonePrivate,
                devicePublicKey,
                connectionContext.phoneNonce,
                connectionContext.deviceNonce);
    }

    /**
     * Returns the device's authorization credential, or null if it has none.
     */
    private NextGenCredential.KeyAuthorizationCredentialWithSignature getAuthorizationCredential() {
        TRDevice device = getDevice();
        if (device == null) {
            return null;
        }

        CookieRecord cookie = device.getAuthCookie();
        // Only a cookie with protobuf type 5 is parsed. Any other type, or a parse result of
        // another class, gives null, which the prepare methods report as 39443.
        if (cookie != null && cookie.getProtobufType().intValue() == 5) {
            Object credential = ProtobufUtils.parseCredentialData(cookie.getData(), 5);
            if (credential instanceof NextGenCredential.KeyAuthorizationCredentialWithSignature) {
                return (NextGenCredential.KeyAuthorizationCredentialWithSignature) credential;
            }
        }

        return null;
    }

    // =========================================================================
    // Frame handling
    // =========================================================================

    /**
     * Parses a received message as the response type of the current command.
     */
    @Override
    protected void notifyFrame(byte[] message, BrokerMessageResponseDelegate responseDelegate) {
        // A null or empty message gives 39441 through getSessionErrorCode and nothing is parsed.
        if (message == null || message.length < 1) {
            responseDelegate.onComplete(getSessionErrorCode(39441), null);
            return;
        }

        // Skip the one-byte message-type prefix (as BrokerCommand writes it).
        int bodyLength = message.length - 1;
        // For example, a 7-byte message gives a 6-byte body taken from index 1; a 1-byte message
        // gives an empty body.
        byte[] body = new byte[bodyLength];
        ByteUtil.copyBytes(message, 1, body, 0, bodyLength);
        // The parse type comes from the current command's ackId, so currentCommand must match this
        // frame. Code 0 is reported whatever comes back, and callers check the object's type
        // themselves.
        responseDelegate.onComplete(0,
                ProtobufUtils.parseRawMessage(connectionContext.currentCommand.ackId, body));
    }
}
