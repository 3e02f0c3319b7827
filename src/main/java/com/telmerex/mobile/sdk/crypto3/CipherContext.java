/*
 * Holds a cipher and a byte buffer, both private and initially null.
 */
package com.telmerex.mobile.sdk.crypto3;

import javax.crypto.Cipher;

public final class CipherContext {
	private Cipher cipher = null;
	
	private byte [] bytes = null;
}
