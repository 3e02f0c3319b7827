/*
 * Handles one Seos command at a time. connectToDevice parses the command from JSON, reports
 * progress, runs it on the secure-element connection and returns a JSON acknowledgement along with
 * a derived session id and the device access token. Poll commands only wait, while other commands
 * execute their APDUs as an offline script, and uninstall commands also call uninstall on the
 * connection. Completed non-poll commands are logged to the Store as issue, defaults or revoke
 * entries. finishSession stamps the current time against the session key in the device info.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import java.util.Collections;

public abstract class SeosCommandHandler extends BleSessionRunner {
    public final String sessionId;
    public final String sessionKey;
    private final SeosSeConnection deviceInfoSource;
    private final DeviceInfo deviceInfo;
    private final Store errorReporter;

    /**
     * An interrupt ends the wait early and is caught, so the caller still goes on to acknowledge
     * the poll.
     */
    private final void pause(long intervalMillis) {
        try {
            Thread.sleep(intervalMillis);
        } catch (InterruptedException exception) {
        }
    }

    /**
     * The per-command identity is built from this handler's session id and key plus the given
     * command id.
     */
    private String deriveSessionId(String str) {
        return SessionIdentityHelper.deriveSessionIdentity(this.sessionId, this.sessionKey, str);
    }

    /**
     * The DeviceInfo argument becomes deviceInfo, which is used for the access token and
     * timestamp. The SeosSeConnection argument becomes deviceInfoSource, which runs scripts and
     * uninstalls.
     */
    public SeosCommandHandler(String sessionId, String sessionKey, DeviceInfo deviceInfoSource2, CertificateStore apiServiceMethods, SeosSeConnection method, MobileKeysCallback mobileKeysApi, Store mobileKeysService) {
        super(apiServiceMethods, mobileKeysApi);
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.deviceInfo = deviceInfoSource2;
        this.deviceInfoSource = method;
        this.errorReporter = mobileKeysService;
    }


    @Override
    public BleSessionRunner.SessionIdentity connectToDevice(String str) throws BleSessionRunner.SessionException2 {
        SeosCommand seosCommand = new Gson().fromJson(str, SeosCommand.class);
        notifyProgress(ProgressType.fromCommandType(seosCommand.getSeosCommandType()));

        // The session id is derived before branching, so poll and non-poll acknowledgements both
        // carry it.
        String derivedSessionId = deriveSessionId(seosCommand.getCommandId());
        if (seosCommand.getSeosCommandType() == SeosCommandType.POLL) {
            // a poll only waits for the requested interval and acknowledges without APDUs
            pause(seosCommand.getPollIntervalMillis());
            SeosAcknowledgement acknowledgement = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK).withResponseApdus(Collections.emptyList());
            return new BleSessionRunner.SessionIdentity(new Gson().toJson(acknowledgement), derivedSessionId, getAccessToken());
        }
        // The command's APDUs arrive as hex strings. Their responses are placed into an
        // acknowledgement that starts out as OK.
        ApduCodec apdus = ApduCodec.fromHexStrings(seosCommand.getSnmpApdus());
        OfflineScriptResult responseWrapper = deviceInfoSource.executeOfflineScript(apdus);
        SeosAcknowledgement acknowledgement = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK).withResponseApdus(responseWrapper.getResponseApdus());
        if (seosCommand.getSeosCommandType() == SeosCommandType.UNINSTALL) {
            // The uninstall parameters carry the acknowledgement JSON as it stands at this point,
            // still with OK status.
            SecureElementConnection.UninstallResult uninstallResult = deviceInfoSource.uninstall(new AsynchronousUninstallParameters(derivedSessionId, new Gson().toJson(acknowledgement)));
            // An asynchronous result throws SessionException2 instead of returning, so no
            // acknowledgement is sent and the command is not recorded.
            if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                throw new BleSessionRunner.SessionException2(StringDecoder.decode("", (char) (MobileKeysSeeds.getCustomerId() ^ 0xb61971af), (char) (TransportFactoryApi.getPlus() ^ 0xc160dc91), (char) (MobileKeysSeeds.getCustomerId() ^ 0xb6197162)), null);
            }
            if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                acknowledgement.setCommandStatus(CommandStatus.FAILED);
            }
        }
        // Reached only by non-poll commands, including failed uninstalls.
        recordCommand(seosCommand.getSeosCommandType());
        return new BleSessionRunner.SessionIdentity(new Gson().toJson(acknowledgement), derivedSessionId, getAccessToken());
    }

    /**
     * The entry type is chosen by the enum ordinal: 0 logs an IssueEntry, 1 logs Defaults and 2
     * logs a RevokeEntry, while any other ordinal logs nothing. Reordering SeosCommandType
     * constants would change this mapping.
     */
    private final void recordCommand(SeosCommandType type) {
        int commandType = type.ordinal();
        if (commandType != 0) {
            if (commandType != 1) {
                if (commandType == 2) {
                    this.errorReporter.add(new RevokeEntry());
                }
            } else {
                this.errorReporter.add(new Defaults());
            }
        } else {
            this.errorReporter.add(new IssueEntry());
        }
    }

    /**
     * Read from deviceInfo on each call, so it reflects the current token rather than one captured
     * at construction.
     */
    public String getAccessToken() {
        return this.deviceInfo.accessToken();
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    @Override
    public abstract HttpResponse sendCommand(CertificateStore method) throws BleException;

    @Override
    public void finishSession() {
        // The completion time is stored against this session's key in milliseconds since the
        // epoch.
        this.deviceInfo.setTimestamp(this.sessionKey, System.currentTimeMillis());
    }
}
