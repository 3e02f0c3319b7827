package com.telmerex.mobile.sdk.core;

import android.util.Base64;

import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.StatusDetail;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Core helpers: SDK status values built from an {@link ErrorCode}, and the byte,
 * hash and Base64 conversions the core classes share.
 */
public abstract class ErrorFactory
{
	public static SdkStatus2 create(ErrorCode code)
	{
		return create(code, code.name());
	}

	public static SdkStatus2 create(ErrorCode code, String message)
	{
		SdkStatus2.StatusCode statusCode = code == ErrorCode.OK ? SdkStatus2.StatusCode.OK : SdkStatus2.StatusCode.CORE_ERROR;
		return new SdkStatus2(statusCode, new StatusDetail(code.getCode(), message));
	}

	public static SdkStatus2 create(ErrorCode code, String message, Exception cause)
	{
		String detail = cause == null || cause.getMessage() == null ? message : message + ": " + cause.getMessage();
		return create(code, detail);
	}

	public static SdkStatus2 createError(ErrorCode code)
	{
		return create(code);
	}

	public static SdkStatus2 createError(ErrorCode code, String message)
	{
		return create(code, message);
	}

	public static SdkStatus2 createError(ErrorCode code, String message, Exception cause)
	{
		return create(code, message, cause);
	}

	public static SdkStatus2 createStatus(ErrorCode code, String message)
	{
		return create(code, message);
	}

	public static SdkStatus2 createStatus(ErrorCode code, String message, Exception cause)
	{
		return create(code, message, cause);
	}

	public static SdkStatus2 createWithCause(ErrorCode code, String message, Exception cause)
	{
		return create(code, message, cause);
	}

	/** 4 bytes, big endian (the low 32 bits of the value). */
	public static byte[] longToBytes(long value)
	{
		return ByteBuffer.allocate(4).putInt((int) value).array();
	}

	public static byte[] longToIntBytes(long value)
	{
		return longToBytes(value);
	}

	/** 8 bytes, big endian. */
	public static byte[] encodeLong(long value)
	{
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static byte[] serializeLong(long value)
	{
		return encodeLong(value);
	}

	public static long decodeLong(byte[] data)
	{
		return ByteBuffer.wrap(data).getLong();
	}

	public static byte[] encodeInt(int value)
	{
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static int decodeInt(byte[] data)
	{
		return ByteBuffer.wrap(data).getInt();
	}

	public static byte[] stringToBytes(String value)
	{
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String value) throws SdkErrorException
	{
		if (value == null)
		{
			throw new SdkErrorException(create(ErrorCode.WRONG_PARAMETER, "String must not be null"));
		}
		return stringToBytes(value);
	}

	public static byte[] toBase64Bytes(String value) throws SdkErrorException
	{
		return Base64.encode(toBytes(value), Base64.NO_WRAP);
	}

	public static byte[] hash(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String toHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
		{
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static String bytesToString(byte[] data)
	{
		return toHexString(data);
	}

	public static String encodeBase64(byte[] data) throws SdkErrorException
	{
		if (data == null)
		{
			throw new SdkErrorException(create(ErrorCode.WRONG_PARAMETER, "Data must not be null"));
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String encodeBytes(byte[] data) throws SdkErrorException
	{
		return encodeBase64(data);
	}

	public static byte[] decodeBase64(String data) throws SdkErrorException
	{
		try
		{
			return Base64.decode(data, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new SdkErrorException(create(ErrorCode.WRONG_PARAMETER, "Invalid Base64 data", e), e);
		}
	}

	/** X.509 certificate from its Base64 DER form; null when none is stored. */
	public static Certificate toCertificate(String data)
	{
		if (data == null || data.isEmpty())
		{
			return null;
		}
		try
		{
			return CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
