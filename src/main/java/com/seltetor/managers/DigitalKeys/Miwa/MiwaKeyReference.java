/*
 * Holds the key data parsed from the reservation's key reference JSON, which
 * MiwaDigitalKeysManager turns into a stored key.
 */
package com.seltetor.managers.DigitalKeys.Miwa;

import java.util.Date;

public class MiwaKeyReference {
	/**
	 * Gson matches the JSON by field name by default, so the JSON keys must be spelled exactly as
	 * these fields.
	 */
	private String BasicKeyData;
	public String getBasicKeyData() { return BasicKeyData; }
	public void setBasicKeyData(String value) { BasicKeyData = value; }

	private String Ext1KeyData;
	public String getExt1KeyData() { return Ext1KeyData; }
	public void setExt1KeyData(String value) { Ext1KeyData = value; }

	private String Ext2KeyData;
	public String getExt2KeyData() { return Ext2KeyData; }
	public void setExt2KeyData(String value) { Ext2KeyData = value; }

	/**
	 * Both dates are read through the MiwaDateDeserializer registered by the manager.
	 */
	private Date CheckIn;
	public Date getCheckIn() { return CheckIn; }
	public void setCheckIn(Date value) { this.CheckIn = value; }

	private Date CheckOut;
	public Date getCheckOut() { return CheckOut; }
	public void setCheckOut(Date value) { this.CheckOut = value; }

	private String KeyName;
	public String getKeyName() { return KeyName; }
	public void setKeyName(String value) { this.KeyName = value; }
}
