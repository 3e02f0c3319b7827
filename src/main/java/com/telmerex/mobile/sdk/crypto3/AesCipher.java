/*
 * Performs AES-CBC encryption with PKCS5 padding, plus SHA-256 hashing. initialize stores copies
 * of a key and IV and sets up two shared ciphers. encrypt and decrypt reuse those ciphers under a
 * lock, while the WithKeyAndIv methods briefly reinitialize them with the caller's key and IV and
 * then restore the stored ones. Any failure reinitializes the affected cipher and is reported as a
 * CryptoException.
 */
package com.telmerex.mobile.sdk.crypto3;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

	/**
	 * Zero is rejected. A negative length throws from the array allocation, which sits outside the
	 * try block, so that exception is not wrapped.
	 */
	public static byte[] generateRandomBytes(final int length) throws CryptoException {
		if (length == 0) {
			throw new CryptoException("Wrong length");
		}

		final byte[] bytes = new byte[length];

		try {
			final SecureRandom random = new SecureRandom();
			random.nextBytes(bytes);
		} catch (final Exception e) {
			throw new CryptoException("Error during random generator", e);
		}

		return bytes;
	}

	/**
	 * Serializes use of the two stateful ciphers across encrypt, decrypt and the WithKeyAndIv
	 * methods.
	 */
	private final Object lock = new Object();

	private Cipher ecbCipher;
	private Cipher cbcNoPaddingCipher;
	private CipherContext cipherContext;

	private Cipher encryptCipher;
	private Cipher decryptCipher;

	private IvParameterSpec ivSpec;
	private IvParameterSpec savedIvSpec = null;
	private SecretKeySpec keySpec;
	private SecretKeySpec savedKeySpec = null;

	private MessageDigest digest;
	private byte[] iv;
	private byte[] key;
	private SecretKeySpec altKeySpec = null;

	/**
	 * Algorithms are looked up here, so an unsupported one fails at construction; initialize must
	 * still run before encrypt or decrypt.
	 */
	public AesCipher() throws CryptoException {
		try {
			ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
			cbcNoPaddingCipher = Cipher.getInstance("AES/CBC/NoPadding");

			cipherContext = new CipherContext();

			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			digest = MessageDigest.getInstance("SHA-256");
		} catch (final GeneralSecurityException e) {
			throw new CryptoException("Error during Crypto Lib init", e);
		} catch (final Exception e) {
			throw new CryptoException("Error during Crypto Lib init", e);
		}
	}

	public byte[] encrypt(final byte[] clearText) throws CryptoException {

		synchronized (lock) {
			try {
				// doFinal returns the cipher to its initialized state. With PKCS5 padding a
				// 20-byte input gives 32 bytes, and a 16-byte input also gives 32.
				return this.encryptCipher.doFinal(clearText);
			} catch (final Exception e) {
				// Reset the cipher so it stays usable after a failed operation
				try {
					this.initEncrypt();
				} catch (final Exception f) {
				}
				throw new CryptoException(e);
			}

		}
	}

	public final byte[] hash(final byte[] data) throws CryptoException {
		if (data == null) {
			throw new CryptoException("Data must not be null");
		}

		// reset discards any leftover input before digest returns the 32-byte result.
		digest.reset();

		return digest.digest(data);
	}

	public byte[] decrypt(final byte[] data) throws CryptoException {
		synchronized (lock) {
			try {
				return this.decryptCipher.doFinal(data);
			} catch (final Exception e) {
				// Reset the cipher so it stays usable after a failed operation
				try {
					this.initDecrypt();
				} catch (final Exception f) {
				}
				throw new CryptoException(e);
			}
		}
	}

	public byte[] encryptWithKeyAndIv(final byte[] data, final byte[] key,
			final byte[] iv) throws CryptoException {
		synchronized (lock) {
			try {
				this.encryptCipher.init(Cipher.ENCRYPT_MODE,
						new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				final byte[] result = this.encryptCipher.doFinal(data);
				// Restores the stored key and IV only after initialize has run; otherwise the
				// caller's key stays in the cipher.
				if (keySpec != null) {
					this.initEncrypt();
				}
				return result;
			} catch (final Exception e) {
				// Errors from this reset are swallowed so that the original exception is the one
				// reported.
				try {
					this.initEncrypt();
				} catch (final Exception f) {
				}
				throw new CryptoException(e);
			}
		}
	}

	public byte[] decryptWithKeyAndIv(final byte[] data, final byte[] key,
			final byte[] iv) throws CryptoException {
		synchronized (lock) {
			try {
				this.decryptCipher.init(Cipher.DECRYPT_MODE,
						new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				final byte[] result = this.decryptCipher.doFinal(data);
				if (keySpec != null) {
					this.initDecrypt();
				}
				return result;
			} catch (final Exception e) {
				try {
					this.initDecrypt();
				} catch (final Exception f) {
				}
				throw new CryptoException(e);
			}
		}
	}

	private void initEncrypt() throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	}

	private void initDecrypt() throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
	}

	public void initialize(final byte[] iv, final byte[] key)
			throws CryptoException {
		// Clones both arrays so later changes by the caller do not alter the stored key; a null
		// argument throws before the try block.
		this.iv = iv.clone();
		this.key = key.clone();
		try {
			keySpec = new SecretKeySpec(this.key, "AES");
			ivSpec = new IvParameterSpec(this.iv);

			this.initDecrypt();
			this.initEncrypt();

		} catch (final Exception e) {
			throw new CryptoException(e);
		}
	}

}
