package com.assaabloy.mobilekeys.api.hce;

import app.keystore.NfcKeyService;

/** The host card emulation service declared in the manifest: the SDK's NFC key service. */
public class HceService extends NfcKeyService {
}
