package com.brivono.fs.trframework;

import java.util.ArrayList;

class CryptoState
{
    String sessionId;
    String deviceId;
    EncryptionMode encryptionMode;
    BrokerCommand sessionInfo;
    boolean isAuthenticated;
    byte[] challenge;
    byte[] sessionNonce;
    byte[] cipherKey;
    byte[] cipherIv;
    byte[] macKey;
    byte[] pendingData;
    boolean isNewSession;
    boolean isFinished;
    byte statusFlag;
    boolean isPhoneTimeTrusted;
    long lastUpdateTime;
    byte[] serverKey;
    long byteCount;
    ArrayList pendingBlocks;
    int numBackReads;
    byte[] responseData;
    byte[] signature;
    int sequence;
    Integer lastSequence;
    byte[] randomBlock16;
    byte[] randomKey32;
    int maxRetries;

    // Key material and nonces of a broker session
    byte[] sessionKey;
    byte[] kPin;
    byte[] kPinToken;
    byte[] kPinEncrypted;
    byte[] pdaEncryptionKey;
    byte[] phoneNonce;
    byte[] deviceNonce;
    byte[] deviceRandomNonce;
    byte[] localNonce;
    byte[] remoteNonce;
    byte[] firstKeyBlock;
    byte[] secondKeyBlock;
    byte[] keyExchangeData;
    byte[] sessionAuthCode;
    String sessionAuthInput;
    byte[] encryptedCode;
    boolean encryptionEnabled;
    int frameCounter;
    long clockAdjustment;

    // What the session presents to the lock
    String userCode;
    String accessCode;
    String accessCodeText;
    ArrayList configurationCookies = new ArrayList();
    byte[] obtainKeyPayload = new byte[0];
    byte[] pendingPayload;
    BrokerCommand currentCommand;
    byte[] broadcastStatus;
    long broadcastLocationId;

    // Sequence numbers run from 1 to 65535 and wrap back to 1
    void advanceSequence()
    {
        final Integer initialSequence = DKFrameworkConfig.getInitialSequence();
        if (initialSequence != null && sequence == 0 && initialSequence > 0 && initialSequence <= 65535) {
            sequence = initialSequence.intValue() - 1;
        }
        if (++sequence > 65535) {
            sequence = 1;
        }
    }

    CryptoState()
    {
        this(TRDatabase.sharedInstance());
    }

    CryptoState(final TRDatabase trDatabase) {
        this.encryptionMode = EncryptionMode.FullyEncrypted;
        this.isPhoneTimeTrusted = true;
        this.numBackReads = 0;
        if (trDatabase != null) {
            this.isPhoneTimeTrusted = trDatabase.isPhoneTimeTrusted();
            this.numBackReads = trDatabase.getNumBackReads();
        }
        this.isAuthenticated = false;
        this.sequence = 0;
        this.lastSequence = null;
        this.randomBlock16 = new byte[16];
        ByteUtil.fill(this.randomBlock16, 0, this.randomBlock16.length, (byte)(-1));
        this.randomKey32 = new byte[32];
        ByteUtil.fill(this.randomKey32, 0, this.randomKey32.length, (byte)(-1));
        this.maxRetries = 3;
        this.sessionKey = this.randomKey32; // a session's first frames (counter 0) go under the all-ones key and nonce, as unpackMessage reads them
        this.sessionNonce = this.randomBlock16;
    }

    void setLastSequence(final int n) {
        this.lastSequence = ((n == 65535) ? 0 : Integer.valueOf(n));
    }

    void copyFrom(final CryptoState cryptoState) {
        this.macKey = cryptoState.macKey;
        this.serverKey = cryptoState.serverKey;
        this.sessionNonce = cryptoState.sessionNonce;
        this.sessionKey = cryptoState.sessionKey;
        this.lastUpdateTime = cryptoState.lastUpdateTime;
        this.isNewSession = cryptoState.isNewSession;
        this.encryptionMode = cryptoState.encryptionMode;
        this.deviceId = cryptoState.deviceId;
        this.sessionInfo = cryptoState.sessionInfo;
        this.pendingData = cryptoState.pendingData;
        this.pendingBlocks = cryptoState.pendingBlocks;
        this.cipherKey = cryptoState.cipherKey;
        this.cipherIv = cryptoState.cipherIv;
        this.byteCount = cryptoState.byteCount;
        this.isPhoneTimeTrusted = cryptoState.isPhoneTimeTrusted;
        this.statusFlag = cryptoState.statusFlag;
        this.isAuthenticated = cryptoState.isAuthenticated;
        this.isFinished = cryptoState.isFinished;
        this.challenge = cryptoState.challenge;
        this.sessionId = cryptoState.sessionId;
        this.numBackReads = cryptoState.numBackReads;
        this.responseData = cryptoState.responseData;
        this.signature = cryptoState.signature;
        this.sequence = cryptoState.sequence;
        this.lastSequence = cryptoState.lastSequence;
        this.randomBlock16 = cryptoState.randomBlock16;
        this.randomKey32 = cryptoState.randomKey32;
        this.maxRetries = cryptoState.maxRetries;
    }
}
