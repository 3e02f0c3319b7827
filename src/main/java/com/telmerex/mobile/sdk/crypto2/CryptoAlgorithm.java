/*
 * Lists the algorithms AesCryptoEngine.validateInput accepts; only AES-128 exists. toString maps
 * id 0 to a readable name and any other id to an unknown-algorithm label.
 */
package com.telmerex.mobile.sdk.crypto2;

enum CryptoAlgorithm {
    eAlgo_AES128(0);

    private int id;

    CryptoAlgorithm(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        String ret;
        switch (id) {
            case 0:
                ret = "AES 128";
                break;
            default:
                ret = "Unknown Algorithm";
                break;
        }
        return ret;
    }
}
