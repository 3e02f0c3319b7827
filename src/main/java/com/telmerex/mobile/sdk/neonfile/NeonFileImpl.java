package com.telmerex.mobile.sdk.neonfile;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.core.ErrorFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Identity is lcProjectId, fileId contents and fileDefinitionName. State, names, flags and
 * metadata take no part in equals or hashCode.
 */
public final class NeonFileImpl implements NeonFile
{

	private boolean activated;
	private NeonFileState fileState;
	private String displayName;
	private String fileDefinitionName;
	private String iconData;
	/**
	 * null means "no file id". getFileId then returns an empty array, so use hasFileId to tell the
	 * two apart.
	 */
	private byte[] fileId = null;
	private long lcProjectId;
	// flag indicating if neon file contains VCP information
	private boolean vcp;
	// Description
	private String description;
	// List containing all active RF interfaces
	private List<RfInterface> activeRfInterfaces;
	// NeonFile meta data information
	private Map<String, NeonFileMetaValue> metaData;
	private boolean lcProjectDefault;
	private boolean mobileAppDefault;

	@Override
	public boolean containsVcp()
	{
		return vcp;
	}

	@Override
	public boolean equals(final Object object)
	{
		if (this == object)
		{
			return true;
		}
		// Exact class match. Being final, no subclass could be equal anyway.
		if (object == null || object.getClass() != NeonFileImpl.class)
		{
			return false;
		}
		NeonFileImpl other = (NeonFileImpl) object;
		if (this.lcProjectId != other.lcProjectId)
		{
			return false;
		}
		// Compares contents. Two null ids are equal, but null and an empty array are not.
		if (!Arrays.equals(fileId, other.fileId))
		{
			return false;
		}
		return this.fileDefinitionName != null ? this.fileDefinitionName.equals(other.fileDefinitionName)
				: other.fileDefinitionName == null;
	}

	@Override
	public List<RfInterface> getActiveRfInterfaces()
	{
		return this.activeRfInterfaces;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String getFileDefinitionName()
	{
		// Returns "" when absent. Use hasFileDefinitionName to tell that from a stored empty name.
		if (!this.hasFileDefinitionName())
		{
			return "";
		}
		return fileDefinitionName;
	}

	@Override
	public byte[] getFileId()
	{
		if (!this.hasFileId())
		{
			return new byte[0];
		}
		// Returns a copy, so callers cannot change the stored id through the result.
		return fileId.clone();
	}

	@Override
	public NeonFileState getFileState()
	{
		return this.fileState;
	}

	@Override
	public String getIconData()
	{
		return this.iconData;
	}

	@Override
	public long getLcProjectId()
	{
		return this.lcProjectId;
	}

	@Override
	public Map<String, NeonFileMetaValue> getMetaData()
	{
		return metaData;
	}

	@Override
	public String getMetaDataBase64BinaryValue(String paramName)
	{
		// Checking the type first turns a missing entry or a wrong type into "" rather than a null
		// lookup. The long and string getters behave the same, returning 0 and "".
		if (this.getMetaDataType(paramName) != NeonFileMetaValueType.base64Value)
			return "";

		NeonFileMetaValue value = metaData.get(paramName);
		return value.getBase64binaryValue();
	}

	@Override
	public long getMetaDataLongValue(String paramName)
	{
		if (this.getMetaDataType(paramName) != NeonFileMetaValueType.longValue)
			return 0;

		return metaData.get(paramName).getLongValue();
	}

	@Override
	public String getMetaDataStringValue(String paramName)
	{
		if (this.getMetaDataType(paramName) != NeonFileMetaValueType.stringValue)
			return "";

		return metaData.get(paramName).getStringValue();
	}

	@Override
	public NeonFileMetaValueType getMetaDataType(String paramName)
	{
		if (!this.hasMetaDataValue(paramName))
			return NeonFileMetaValueType.unknownValue;
		return metaData.get(paramName).getType();
	}

	@Override
	public boolean hasFileDefinitionName()
	{
		return fileDefinitionName != null;
	}

	@Override
	public boolean hasFileId()
	{
		return fileId != null;
	}

	@Override
	public boolean hasMetaDataValue(String paramName)
	{
		return metaData.containsKey(paramName);
	}

	@Override
	public int hashCode()
	{
		// Folds the long as Long.hashCode does and mixes with 53, using the same fields as equals.
		// E.g. lcProjectId 5 with null id and null name gives 5, then 265, then 14045.
		int result = ((int) (lcProjectId ^ (lcProjectId >>> 32)));
		result = 53 * result + Arrays.hashCode(fileId);
		result = 53 * result + (fileDefinitionName != null ? fileDefinitionName.hashCode() : 0);
		return result;
	}

	@Override
	public boolean isActivated()
	{
		return activated;
	}

	@Override
	public boolean isLcProjectDefault()
	{
		return lcProjectDefault;
	}

	@Override
	public boolean isMobileAppDefault()
	{
		return mobileAppDefault;
	}

	@Override
	public String toString()
	{
		String displayName = this.getDisplayName();
		// The converter stores "" when no displayName entry exists, which lands here. With neither
		// id nor name, addStr stays "", giving "with , state ...".
		if (displayName == null || displayName.isEmpty())
		{
			// no display name => file id | file def. name + neon file state
			String addStr = "";
			if (this.hasFileId())
			{
				addStr = "file id: " + ErrorFactory.bytesToString(this.getFileId());
			}
			else if (this.hasFileDefinitionName())
			{
				addStr = "file def. name: " + this.getFileDefinitionName();
			}
			return "TELMEREX neon file with " + addStr + ", state " + this.fileState;
		}
		else
		{
			// if appropriate meta data with file display name is available it
			// will be shown
			// instead of the file ID
			return "TELMEREX neon file with display name " + displayName + ", state " + this.fileState;
		}

	}

	/***
	 * set method used by NeonFileConverter
	 * 
	 * @param fileId
	 */
	void setFileId(byte[] fileId)
	{
		// Stores the caller's array without copying, so the caller must not modify it afterwards.
		this.fileId = fileId;
	}

	/**
	 * sets the activated flag
	 * 
	 * @param flag
	 */
	public void setActivated(boolean flag)
	{
		// Writes the same field as the package-private setActivatedFlag.
		this.activated = flag;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param flag
	 */
	void setActivatedFlag(boolean flag)
	{
		this.activated = flag;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param displayName
	 *            the display name to set
	 */
	void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param fileDefinitionName
	 *            the fileDefinitionName to set
	 */
	void setFileDefinitionName(String fileDefinitionName)
	{
		this.fileDefinitionName = fileDefinitionName;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param flag
	 */
	void setContainsVcp(boolean flag)
	{
		this.vcp = flag;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param iconData
	 *            the iconData to set
	 */
	public void setIconData(String iconData)
	{
		this.iconData = iconData;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param flag
	 */
	void setLcProjectDefault(boolean flag)
	{
		this.lcProjectDefault = flag;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param mobileAppDefault
	 *            the mobileAppDefault to set
	 */
	void setMobileAppDefault(boolean mobileAppDefault)
	{
		this.mobileAppDefault = mobileAppDefault;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param lcProjectId
	 *            the lcProjectId to set
	 */
	void setLcProjectId(long lcProjectId)
	{
		this.lcProjectId = lcProjectId;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param fileState
	 *            the fileState to set
	 */
	void setFileState(NeonFileState fileState)
	{
		this.fileState = fileState;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param description
	 *            the description to set
	 */
	void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param activeRfInterfaces
	 *            the activeRfInterfaces to set
	 */
	void setActiveRfInterfaces(List<RfInterface> activeRfInterfaces)
	{
		// Stored and returned as the same list object, so changes made through
		// getActiveRfInterfaces show up here. setMetaData and getMetaData share their map the same
		// way.
		this.activeRfInterfaces = activeRfInterfaces;
	}

	/**
	 * set method used by neon file conversion (only for use in the sdk
	 * embedded)
	 * 
	 * @param metaData
	 *            the metaData to set
	 */
	void setMetaData(Map<String, NeonFileMetaValue> metaData)
	{
		this.metaData = metaData;
	}

}
