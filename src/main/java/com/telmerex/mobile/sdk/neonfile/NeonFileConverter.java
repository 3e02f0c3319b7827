/*
 * Converts internal SdkFile and SubFile objects into the public NeonFile and NeonSubFile
 * implementations. toNeonFile maps the file status to a NeonFileState and sorts each metadata
 * entry into a system or a custom map. It then reads fixed system keys (displayName, icon,
 * description, vcp and two RF interface flags) into typed fields and hands the custom map over as
 * the file's metadata. Any exception inside either method is wrapped in a FileException with a
 * GENERAL_ERROR status.
 */
package com.telmerex.mobile.sdk.neonfile;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.file.MetaValue;
import com.telmerex.mobile.sdk.file.ParamName;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.file.SubFile;
import com.telmerex.mobile.sdk.file.SystemParam;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NeonFileConverter
{
	/**
	 * convert internal SdkFile class to public NeonFile class
	 */
	public static NeonFile toNeonFile(SdkFile sdkFile) throws FileException
	{
		try
		{
			NeonFileImpl file = new NeonFileImpl();
			switch (sdkFile.getFileStatus())
			{
			case available:
				file.setFileState(NeonFileState.AVAILABLE);
				break;
			case deploy_in_progress:
				file.setFileState(NeonFileState.DEPLOY_IN_PROGRESS);
				break;
			case deployed:
				file.setFileState(NeonFileState.DEPLOYED);
				break;
			case remove_in_progress:
				file.setFileState(NeonFileState.REMOVE_IN_PROGRESS);
				break;
			case removed:
				file.setFileState(NeonFileState.REMOVED);
				break;
			case request_add:
				file.setFileState(NeonFileState.REQUEST_ADD);
				break;
			case request_remove:
				file.setFileState(NeonFileState.REQUEST_REMOVE);
				break;
			case rejected:
				file.setFileState(NeonFileState.REJECTED);
				break;
			case unknown:
				// This FileException is thrown inside the try, so the catch below replaces it with
				// a "General Error." status built from the caught exception.
				SdkStatus2 status2 = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Unknown Filestate");
				throw new com.telmerex.mobile.sdk.files.FileException(status2);
			// Any other status leaves the file state unset, so getFileState returns null.
			default:
				break;
			}
			Map<String, NeonFileMetaValue> system = new HashMap<String, NeonFileMetaValue>();
			Map<String, NeonFileMetaValue> custom = new HashMap<String, NeonFileMetaValue>();
			// Unchecked cast of the raw list returned by getMetadata; an element of another type
			// would fail here and be wrapped by the catch.
			for (ParamName sourceMeta : (List<ParamName>) sdkFile.getMetadata())
			{
				MetaValue metaValue = sourceMeta.getValue();
				NeonFileMetaValueImpl fileMetaValue = new NeonFileMetaValueImpl();
				// A type outside these three cases leaves fileMetaValue at its defaults:
				// unknownValue type, empty strings and 0L.
				switch (metaValue.getType())
				{
				case base64Value:
					fileMetaValue.setStringOrBase64Value(metaValue.getBase64Value(), NeonFileMetaValueType.base64Value);
					break;
				case longValue:
					fileMetaValue.setLongValue(metaValue.getLongValue().longValue(), NeonFileMetaValueType.longValue);
					break;
				case stringValue:
					fileMetaValue.setStringOrBase64Value(metaValue.getStringValue(), NeonFileMetaValueType.stringValue);
					break;
				default:
					break;
				}

				// An entry that is neither a system nor a custom parameter, or whose name is null,
				// is dropped. A repeated name overwrites the earlier value in its map.
				if (sourceMeta.isSystemParam())
				{
					SystemParam paramName = sourceMeta.getSystemParam();
					if (paramName == null)
						continue;
					system.put(paramName.getParamName(), fileMetaValue);
				}
				else if (sourceMeta.isCustomParam())
				{
					String paramName = sourceMeta.getCustomParamName();
					if (paramName == null)
						continue;
					custom.put(paramName, fileMetaValue);
				}
			}
			if (sdkFile.getFileId() != null)
			{
				file.setFileId(sdkFile.getFileId().getFileId());
				file.setLcProjectId(sdkFile.getFileId().getProjectId());
			}
			// When both ids are present, the project id from the file definition wins because it
			// is set second. For example, a file id in project 7 and a definition in project 9
			// give lcProjectId 9.
			if (sdkFile.getFileDefinitionId() != null)
			{
				file.setFileDefinitionName(sdkFile.getFileDefinitionId().getName());
				file.setLcProjectId(sdkFile.getFileDefinitionId().getProjectId());
			}
			// display name
			if (system.containsKey("displayName"))
			{
				// If displayName was stored as a long or base64 value, getStringValue returns the
				// empty string left by the setter, not an error.
				file.setDisplayName(system.get("displayName").getStringValue());
			}
			else
			{
				file.setDisplayName("");
			}
			// icon
			if (system.containsKey("icon"))
			{
				// Reads the base64 field, so an icon stored as a plain string comes through as "".
				file.setIconData(system.get("icon").getBase64binaryValue());
			}
			else
			{
				file.setIconData("");
			}
			// description
			if (system.containsKey("description"))
			{
				file.setDescription(system.get("description").getStringValue());
			}
			else
			{
				file.setDescription("");
			}
			// vcp
			if (system.containsKey("vcp"))
			{
				// Only a positive long enables VCP: 1 gives true, and 0 or -1 give false. A vcp
				// entry stored as a string reads as 0L and gives false.
				if (system.get("vcp").getLongValue().longValue() > 0)
				{
					file.setContainsVcp(true);
				}
				else
				{
					file.setContainsVcp(false);
				}
			}
			else
			{
				file.setContainsVcp(false);
			}
			// set active interfaces
			List<RfInterface> activeRfInterfaces = new ArrayList<RfInterface>(2);
			// A positive BLE flag adds two entries. For example, BLE 1 and HCE 1 give
			// [BLE_PERIPHERAL, BLE_CENTRAL, NFC_HCE]; with neither flag set, the list is empty
			// rather than null.
			if (system.containsKey("rfInterfaceBleEnabled"))
			{
				if (system.get("rfInterfaceBleEnabled").getLongValue().longValue() > 0)
				{
					activeRfInterfaces.add(RfInterface.BLE_PERIPHERAL);
					activeRfInterfaces.add(RfInterface.BLE_CENTRAL);
				}
			}
			if (system.containsKey("rfInterfaceHceEnabled"))
			{
				if (system.get("rfInterfaceHceEnabled").getLongValue().longValue() > 0)
				{
					activeRfInterfaces.add(RfInterface.NFC_HCE);
				}
			}
			file.setActiveRfInterfaces(activeRfInterfaces);
			// copy custom meta data map
			file.setMetaData(custom);
			// isFlagged maps to the activated flag, isPendingQ to lcProjectDefault and isPendingP
			// to mobileAppDefault.
			file.setActivatedFlag(sdkFile.isFlagged());
			file.setLcProjectDefault(sdkFile.isPendingQ());
			file.setMobileAppDefault(sdkFile.isPendingP());
			return file;
		}
		catch (Exception e)
		{
			SdkStatus2 status2 = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "General Error.", e);
			throw new com.telmerex.mobile.sdk.files.FileException(status2);
		}
	}

	/**
	 * convert internal SubFile class to public NeonSubFile class
	 */
	public static NeonSubFile toNeonSubFile(SubFile sdkSubfile) throws FileException
	{
		try
		{
			NeonSubFileImpl file = new NeonSubFileImpl();
			// When getFileName() is null, this method sets neither the file id nor the project id.
			if (sdkSubfile.getFileName() != null)
			{
				file.setFileId(sdkSubfile.getFileName().getFileId());
				file.setLcProjectId(sdkSubfile.getFileName().getProjectId());
			}
			return file;
		}
		catch (Exception e)
		{
			SdkStatus2 status2 = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "General Error.", e);
			throw new com.telmerex.mobile.sdk.files.FileException(status2);
		}
	}

}
