package com.telmerex.mobile.sdk.neonfile;

import com.telmerex.mobile.sdk.api.types.NeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValueType;

/**
 * Holds one typed value. The fields for the other types stay at "" or 0L, so reading the wrong
 * getter gives a default rather than null, unless null was passed in.
 */
public final class NeonFileMetaValueImpl implements NeonFileMetaValue
{

	// the meta value types
	private NeonFileMetaValueType valueType = NeonFileMetaValueType.unknownValue;
	// the base64 encoded data
	private String base64Value = "";
	// the long value
	private Long longValue = 0L;
	// the string value
	private String stringValue = "";

	@Override
	public String getBase64binaryValue()
	{
		return this.base64Value;
	}

	@Override
	public Long getLongValue()
	{
		return longValue;
	}

	@Override
	public String getStringValue()
	{
		return stringValue;
	}

	@Override
	public NeonFileMetaValueType getType()
	{
		return this.valueType;
	}

	/**
	 * Sets a string or base64 value; any other type marks the value as unknown.
	 */
	public void setStringOrBase64Value(String strOrBase64, NeonFileMetaValueType type)
	{
		// All three fields are reset first so a reused instance keeps no earlier value of another
		// type.
		this.valueType = type;
		this.stringValue = "";
		this.longValue = 0L;
		this.base64Value = "";
		if (type == NeonFileMetaValueType.stringValue)
			this.stringValue = strOrBase64;
		else if (type == NeonFileMetaValueType.base64Value)
			this.base64Value = strOrBase64;
		else
			this.valueType = NeonFileMetaValueType.unknownValue;

	}

	/**
	 * Sets a long value; any other type marks the value as unknown.
	 */
	public void setLongValue(long long1, NeonFileMetaValueType type)
	{
		// E.g. setLongValue(7, stringValue) ends as unknownValue with longValue 0, since only
		// longValue is accepted here.
		this.valueType = type;
		this.stringValue = "";
		this.longValue = 0L;
		this.base64Value = "";
		if (type == NeonFileMetaValueType.longValue)
			this.longValue = long1;
		else
			this.valueType = NeonFileMetaValueType.unknownValue;
	}

}
