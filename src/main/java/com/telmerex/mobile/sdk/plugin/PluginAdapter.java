/*
 * Adapts the SDK's PluginBridge interface onto a ReaderSession2 backed by CoreServiceImpl,
 * translating SDK enums into the plugin's config enums and wrapping failures in PluginException.
 * setCallback should run before init, because init hands the SdkCore set at that moment to the
 * ConnectionEventBridge it builds. init must run before any other bridge method, since it creates
 * the session they all call. activate, deactivate and generateFile bracket their session call with
 * the SdkCore engine: they stop it first and resume it when the operation fails, and generateFile
 * also resumes it after success.
 */
package com.telmerex.mobile.sdk.plugin;

import android.content.Context;

import com.telmerex.mobile.sdk.bridge.ConnectionEventBridge;
import com.telmerex.mobile.sdk.service2.ServiceException;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.ReaderSettings;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.reader.ReaderSession2;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.pluginapi.PluginBridge;
import com.telmerex.mobile.sdk.pluginapi.PluginException;
import com.telmerex.mobile.sdk.service.CoreServiceImpl;
import com.telmerex.mobile.sdk.types.AddressingKind;
import com.telmerex.mobile.sdk.types.ApduRequest;
import com.telmerex.mobile.sdk.types.TransportType;

import java.util.ArrayList;

public class PluginAdapter implements PluginBridge {

	/**
	 * Used only to construct the CoreServiceImpl in init.
	 */
	private Context context;
	/**
	 * Null until init runs; every bridge method except setCallback dereferences it.
	 */
	private ReaderSession2 plugin;
	/**
	 * Engine controller used to stop and resume the engine around state-changing calls, and handed
	 * to the ConnectionEventBridge in init.
	 */
	private SdkCore callback;

	public PluginAdapter(final Context context) {
		this.context = context;
	}

	@Override
	public void setCallback(SdkCore callback) {
		this.callback = callback;
	}

	/**
	 * throws from CoreServiceImpl to PluginException
	 */
	@Override
	public boolean deactivate(long specificTenantId, AddressingKind addressing, TransportType transport) throws PluginException {
		// Maps transport and addressing to the plugin enums, stops the engine, then delegates to
		// plugin.checkStatus. A false result resumes the engine and is returned; true leaves the
		// engine stopped. UNKNOWN transport or Unknown addressing throws WRONG_PARAMETER before
		// the engine is touched.
		boolean success = false;
		try {
			AddressingMode2 addressingTo = null;
			PluginInterfaceSource transportTo = null;
			// transport
			switch (transport) {
			case BLE_PERIPHERAL:
				transportTo = PluginInterfaceSource.BLE_PERIPHERAL;
				break;
			case BLE_CENTRAL:
				transportTo = PluginInterfaceSource.BLE_CENTRAL;
				break;
			case HCE:
				transportTo = PluginInterfaceSource.HCE;
				break;
			case UNKNOWN:
				throw new PluginException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface to deactivate."));
			}
			// addressing mode
			switch (addressing) {
			case ProjectIdMode:
				addressingTo = AddressingMode2.ProjectIdMode;
				break;
			case MobileAppIdMode:
				addressingTo = AddressingMode2.MobileAppIdMode;
				break;
			case Unknown:
				throw new PluginException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode"));
			}
			// A failure to stop the engine is rethrown with its own status, and plugin.checkStatus
			// is not called.
			try {
				callback.stopEngine();
			} catch (SdkDetailedException e) {
				throw new PluginException(e.getStatus());
			}
			success = plugin.checkStatus(specificTenantId, addressingTo, transportTo);
			if (!success) {
				callback.resumeEngine();
			}
		} catch (ServiceException e1) {
			// A ServiceException from the session resumes the engine before its status is
			// rethrown.
			callback.resumeEngine();
			throw new PluginException(e1.getStatus());
		}
		return success;
	}

	@Override
	public ArrayList getList() throws PluginException {
		ArrayList plugInResult = null;
		try {
			// A null list from the session is reported as GENERAL_ERROR rather than returned.
			plugInResult = plugin.listRecords();
			if (plugInResult == null) {
				final SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
				throw new PluginException(status);
			}
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
		return plugInResult;
	}

	@Override
	public void init() throws PluginException {
		// Builds a new bridge and session on each call, replacing any previous session; the bridge
		// receives whatever callback is set at this moment.
		ConnectionEventBridge connectionEventBridge = new ConnectionEventBridge(callback);
		plugin = new CoreServiceImpl(context, connectionEventBridge);
		try {
			// Any exception from reset, checked or unchecked, is wrapped as GENERAL_ERROR with the
			// cause attached.
			plugin.reset();
		} catch (Exception e) {
			final SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while init plugin", e);
			throw new PluginException(status);
		}
	}

	@Override
	public void start() throws PluginException {
		try {
			// start delegates to plugin.release; a ServiceException becomes GENERAL_ERROR with the
			// cause, not the session's own status.
			plugin.release();
		} catch (ServiceException e1) {
			final SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
					"Error while starting plugin communication", e1);
			throw new PluginException(status);
		}
	}

	@Override
	public RfInterfaces getStatus() throws PluginException {
		RfInterfaces activeInterfaces = null;

		try {
			// Arguments are evaluated left to right: isConnected, then readiness of BLE
			// peripheral, BLE central and HCE; the first ServiceException stops the sequence.
			activeInterfaces = new RfInterfaces(plugin.isConnected(), plugin.isReady(PluginInterfaceSource.BLE_PERIPHERAL),
					plugin.isReady(PluginInterfaceSource.BLE_CENTRAL), plugin.isReady(PluginInterfaceSource.HCE));
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
		return activeInterfaces;
	}

	@Override
	public void setProtectionLevel(SecurityCategory2 category) throws PluginException {
		try {
			boolean error = false;
			PluginSecurityCategory cat = null;
			// Each of the five SecurityCategory2 values maps to the same-named
			// PluginSecurityCategory; any other value sets error, so setProtection is never
			// reached with a null category.
			switch (category) {
			case NONE:
				cat = PluginSecurityCategory.NONE;
				break;
			case NO_PROTECTION:
				cat = PluginSecurityCategory.NO_PROTECTION;
				break;
			case SW_PROTECTION:
				cat = PluginSecurityCategory.SW_PROTECTION;
				break;
			case OS_PROTECTION:
				cat = PluginSecurityCategory.OS_PROTECTION;
				break;
			case HW_PROTECTION:
				cat = PluginSecurityCategory.HW_PROTECTION;
				break;
			default:
				error = true;
				break;
			}

			if (error) {
				SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while init plugin communication");
				throw new PluginException(status);
			}
			plugin.setProtection(cat);
		} catch (ServiceException e1) {
			SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
					"Error while starting plugin communication", e1);
			throw new PluginException(status);
		}
	}

	@Override
	public ReaderSettings query(FileIdentifier fileId) throws PluginException {
		ReaderSettings pluginCardInfo = null;
		try {
			// Assigns and tests in one step: a null ReaderSettings becomes GENERAL_ERROR.
			if ((pluginCardInfo = plugin.readRecord(fileId)) == null) {
				SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
				throw new PluginException(status);
			}
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
		return pluginCardInfo;
	}

	@Override
	public boolean activate(long specificTenantId, AddressingKind addressing, TransportType transport)
			throws PluginException {
		// Same flow as deactivate but delegates to plugin.verifyStatus. For example, HCE with
		// MobileAppIdMode maps to PluginInterfaceSource.HCE and AddressingMode2.MobileAppIdMode;
		// the engine is stopped, a false result resumes it and returns false, and true leaves it
		// stopped.
		boolean success = false;
		try {
			AddressingMode2 addressingTo = null;
			PluginInterfaceSource transportTo = null;
			// transport
			switch (transport) {
			case BLE_PERIPHERAL:
				transportTo = PluginInterfaceSource.BLE_PERIPHERAL;
				break;
			case BLE_CENTRAL:
				transportTo = PluginInterfaceSource.BLE_CENTRAL;
				break;
			case HCE:
				transportTo = PluginInterfaceSource.HCE;
				break;
			case UNKNOWN:
				throw new PluginException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface to activate."));
			}
			// addressing mode
			switch (addressing) {
			case ProjectIdMode:
				addressingTo = AddressingMode2.ProjectIdMode;
				break;
			case MobileAppIdMode:
				addressingTo = AddressingMode2.MobileAppIdMode;
				break;
			case Unknown:
				throw new PluginException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode"));
			}
			try {
				callback.stopEngine();
			} catch (SdkDetailedException e) {
				throw new PluginException(e.getStatus());
			}
			success = plugin.verifyStatus(specificTenantId, addressingTo, transportTo);
			if (!success) {
				callback.resumeEngine();
			}
			return success;
		} catch (ServiceException e1) {
			// A ServiceException from the session resumes the engine before its status is
			// rethrown.
			callback.resumeEngine();
			throw new PluginException(e1.getStatus());
		}
	}

	@Override
	public void writeBytes(byte[] bytes) throws PluginException {
		try {
			// Forwards the bytes unchanged to plugin.wipe, passing the session's status through on
			// failure.
			plugin.wipe(bytes);
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
	}

	@Override
	public void sendBytes(byte[] bytes) throws PluginException {
		try {
			// Forwards the bytes unchanged to plugin.clearKey, passing the session's status
			// through on failure.
			plugin.clearKey(bytes);
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
	}

	@Override
	public void reset() throws PluginException {
		try {
			// reset delegates to plugin.disconnect.
			plugin.disconnect();
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
	}

	@Override
	public void generateFile(SdkFile file) throws PluginException {
		try {
			// Copies the project id and file id into a fresh FileIdentifier; a FileIdException is
			// wrapped as GENERAL_ERROR with its cause.
			FileIdentifier fileId = new FileIdentifier(file.getFileId().getProjectId(), file.getFileId().getFileId());
			try {
				callback.stopEngine();
			} catch (SdkDetailedException e) {
				throw new PluginException(e.getStatus());
			}
			// The engine is resumed after initCard returns and also in both catch branches, so it
			// is not left stopped after a ServiceException or FileIdException.
			plugin.initCard(fileId, file.isFlagged(), file.isPendingP(), file.isPendingQ());
			callback.resumeEngine();
		} catch (FileIdException e) {
			callback.resumeEngine();
			final SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while generate filename", e);
			throw new PluginException(status);
		} catch (ServiceException e) {
			callback.resumeEngine();
			throw new PluginException(e.getStatus());
		}
	}

	@Override
	public void writeBytes(byte[] bytes, ApduRequest msgMode, TransportType transport) throws PluginException {
		try {
			KeyFormat msgModeTo = null;
			PluginInterfaceSource transportTo = null;
			// message mode
			switch (msgMode) {
			case PLAIN:
				msgModeTo = KeyFormat.PLAIN;
				break;
			case ENCRYPTED_MACED_FILE_KEYS:
				msgModeTo = KeyFormat.ENCRYPTED_MACED_FILE_KEYS;
				break;
			default:
				throw new PluginException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported message mode"));
			}
			// transport
			switch (transport) {
			case BLE_PERIPHERAL:
				transportTo = PluginInterfaceSource.BLE_PERIPHERAL;
				break;
			case BLE_CENTRAL:
				transportTo = PluginInterfaceSource.BLE_CENTRAL;
				break;
			case HCE:
				transportTo = PluginInterfaceSource.HCE;
				break;
			case UNKNOWN:
				throw new PluginException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface for message."));
			}
			// Unlike activate, no engine stop or resume surrounds this call.
			plugin.writeCommand(bytes, msgModeTo, transportTo);
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
	}

	@Override
	public void writePassword(byte[] buid, TransportType transport, long password) throws PluginException {
		try {
			PluginInterfaceSource transportTo = null;
			// transport
			switch (transport) {
			case BLE_PERIPHERAL:
				transportTo = PluginInterfaceSource.BLE_PERIPHERAL;
				break;
			case BLE_CENTRAL:
				transportTo = PluginInterfaceSource.BLE_CENTRAL;
				break;
			case HCE:
				transportTo = PluginInterfaceSource.HCE;
				break;
			case UNKNOWN:
				throw new PluginException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface for password."));
			}
			plugin.writeBlock(buid, password, transportTo);
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
	}

	@Override
	public void setRecord(ReaderReport plugInReport, int partId) throws PluginException {
		try {
			// Report and part id are passed through to plugin.writeMessage untouched.
			plugin.writeMessage(plugInReport, partId);
		} catch (ServiceException e) {
			throw new PluginException(e.getStatus());
		}
	}

	@Override
	public String exchangeData(String jsonToPlugin) throws PluginException {
		String payload = null;
		try {
			// Catches every Exception from lookupValue and wraps it as GENERAL_ERROR; on success
			// the session's string is returned as is.
			payload = plugin.lookupValue(jsonToPlugin);
		} catch (Exception e) {
			final SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
					"Error while exchange data with plugin", e);
			throw new PluginException(status);
		}
		return payload;
	}

	@Override
	public void stop() throws PluginException {
		try {
			// stop delegates to plugin.connect; any exception is wrapped as GENERAL_ERROR with the
			// cause.
			plugin.connect();
		} catch (Exception e) {
			final SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
			throw new PluginException(status);
		}
	}
}
