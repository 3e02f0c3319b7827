/*
 * Redeems an invitation code with a server, then runs the setup loop that the server drives. The
 * first POST, or a resend of a request left in the shared queue, returns a command. Each command
 * is carried out on the device and acknowledged with a PUT, and the PUT's response brings the next
 * command, until a successful reply arrives with no body. AKE commands pass hex APDUs through a
 * reader session that is opened when first needed, while poll commands only sleep. On success,
 * endpoint details are stored in the device info; each caught failure becomes an ApiException
 * inside an ErrorResult, reported with the step reached.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.v2.RedeemInvitationRequest;
import com.assaabloy.mobilekeys.endpointApi.dto.v2.SetupAcknowledge;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvitationRedeemer implements SessionFactory2 {
    private static final Logger LOG = LoggerFactory.getLogger(InvitationRedeemer.class);

    private final String invitationCode;
    private final MobileKeysCallback callback;
    private final ApiSettingsProvider settingsProvider;
    private final DeviceInfo deviceInfo;
    private final CertificateStore httpClient;
    /**
     * Shared with the caller. It holds the request that is in flight, so if sending throws, the
     * request stays queued and the next execute resends it instead of redeeming again.
     */
    private final Queue<KeyInfo2> requestQueue;
    private final Environment environment;
    private final TransportLink transportLink;
    private final ApplicationProperty[] properties;
    /**
     * Set at the start of execute from the device info's session token, or from the fallback token
     * when that is null; sent with every HTTP request.
     */
    private String sessionToken = null;
    /**
     * Opened by the first AKE command and reused while it stays open, so commands that keep the
     * session share one channel.
     */
    private ReaderSession readerSession;


    public InvitationRedeemer(
            Queue<KeyInfo2> queue, Environment environment, CertificateStore httpClient, String invitationCode,
            MobileKeysCallback callback, ApiSettingsProvider settingsProvider, Store errorReporter,
            DeviceInfo deviceInfo, ApplicationProperty... properties
    ) {
        this.requestQueue = queue;
        this.environment = environment;
        this.httpClient = httpClient;
        this.invitationCode = invitationCode;
        this.callback = callback;
        this.settingsProvider = settingsProvider;
        this.deviceInfo = deviceInfo;
        this.properties = properties;
        this.transportLink = new TransportLink(errorReporter);
    }


    @Override
    public SetupHandler execute() {
        HttpResponse response = null;
        // Counts completed server round trips: 1 after the redeem, plus one per processed command.
        // For example, a redeem, then an AKE and a poll command, then an empty successful reply
        // gives step 3, which is the value reported with any error.
        int step = 0;
        try {
            sessionToken = settingsProvider.getDeviceInfo().getSessionToken();

            if ( sessionToken == null ) {
                sessionToken = settingsProvider.getDeviceInfo().getFallbackSessionToken();
            }

            response = redeemOrResend();
            step++;

            // A successful reply with a body carries the next setup command. A successful reply
            // without a body ends setup, and a non-success reply exits into the error branch
            // below.
            while (response.isSuccess() && response.hasBody()) {
                response = processSetupCommand(response, step);
                step++;
            }

            if (response.isSuccess()) {
                // readEndpointInfo returns null on any exception, so a failed load only skips
                // storing the server, id and URL; setup is still treated as successful.
                EndpointInfo endpointInfo = readEndpointInfo(settingsProvider.getDeviceInfoSource());
                if (endpointInfo != null) {
                    transportLink.sendMessage(endpointInfo.getServer());
                    deviceInfo.setSeosId(
                            endpointInfo.getSeosId(), System.currentTimeMillis());
                    deviceInfo.setDirectDownloadUrl(endpointInfo.getDirectDownloadURL());
                }
                // The auth token is cleared on every successful finish, whether or not endpoint
                // info loaded.
                deviceInfo.setAuthToken(null);
                transportLink.sendCompletion();
                return new ErrorResult(callback);
            }

            // Non-success status: the error code is mapped from the status code, and the message
            // joins decoded text with the status code and the response body.
            ApiException exception = new ApiException(
                    InternalErrorCode.fromStatusCode(response.getStatusCode()),
                    StringDecoder.decode("",
                            (char) (StringKeySecondary.key() ^ 0xc160dca9),
                            (char) (StringKeyTertiary.key() ^ 0xe2ad92d9))
                            + response.getStatusCode()
                            + StringDecoder.decode("",
                            (char) (StringKeyPrimary.key() ^ 0xb619717d),
                            (char) (StringKeySecondary.key() ^ 0xc160dc9b))
                            + response.getBody()
            );

            transportLink.sendApiError(exception, step);
            return new ErrorResult(callback, exception);

        } catch (BleException e) {
            // Transport failures raised while sending are reported as server communication
            // failures.
            return buildErrorResult(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e, step);

        } catch (InvitationException e) {
            return buildErrorResult(e.errorCode, e, step);

        } catch (Exception e) {
            return buildErrorResult(InternalErrorCode.UNKNOWN_ERROR, e, step);
            
        } finally {
            // Runs on every exit path, so a session left open by an AKE command that asked to keep
            // it is still closed.
            closeSession(step);
        }
    }


    /**
     * Parses the command from the reply body, executes it, and PUTs the acknowledgement, carrying
     * the invitation code, to that command's URL. The server's response becomes the input for the
     * next loop iteration.
     */
    private HttpResponse processSetupCommand(HttpResponse response, int step) throws InvitationException, BleException {
        SetupCommand setupCommand = SetupCommandParser.parseCommand(response.getBody());
        try {
            SetupAcknowledge reply = dispatchCommand(setupCommand, step);
            reply.setInvitationCode(invitationCode);

            HttpResponse serverResponse = sendRequest(
                getCommandUrl(setupCommand.getCommandId()),
                new Gson().toJson(reply),
                CertificateStore.HttpMethod.PUT
            );

            transportLink.sendCommandProgress(setupCommand, serverResponse.getStatusCode());
            return serverResponse;
        } catch (ApiException e) {
            // On an ApiException the server is still sent a FAILED acknowledgement for the same
            // command id. The error is then rethrown as an InvitationException with the original
            // code, which execute turns into an error result.
            SetupAcknowledge reply = new SetupAcknowledge().withCommandStatus(CommandStatus.FAILED);
            reply.setInvitationCode(invitationCode);
            HttpResponse serverResponse = sendRequest(
                getCommandUrl(setupCommand.getCommandId()),
                new Gson().toJson(reply),
                CertificateStore.HttpMethod.PUT
            );

            transportLink.sendSetupResult(setupCommand, e.getErrorCode(), serverResponse.getStatusCode());
            throw new InvitationException(e.getMessage(), e.getErrorCode());
        }
    }

    private ErrorResult buildErrorResult(InternalErrorCode e, Exception e2, int step) {
        ApiException exception2 = new ApiException(e, e2);
        transportLink.sendApiError(exception2, step);
        return new ErrorResult(callback, exception2);
    }

    /**
     * Close failures are reported but not rethrown, so this can run in execute's finally block
     * without replacing the result being returned.
     */
    private void closeSession(int step) {
        try {
            if (readerSession != null && readerSession.isSessionOpen()) {
                readerSession.close();
            }
        } catch (Exception e) {
            ApiException apiException = new ApiException(
                    InternalErrorCode.UNKNOWN_ERROR,
                    e
            );
            transportLink.sendApiError(apiException, step);
        }
    }

    /**
     * Only AKE and POLL are handled. Any other type throws before anything is sent, so no FAILED
     * acknowledgement goes to the server for it.
     */
    private SetupAcknowledge dispatchCommand(SetupCommand setupCommand, int step) {
        switch (setupCommand.getCommandType()) {
            case AKE:
                return processAke((AkeCommand) setupCommand, step);

            case POLL:
                waitForPoll(setupCommand);
                return new SetupAcknowledge().withCommandStatus(CommandStatus.OK);

            default:
                throw new IllegalArgumentException(StringDecoder.decode("",
                        (char) (StringKeySecondary.key() ^ 0xc160dc79),
                        (char) (StringKeyTertiary.key() ^ 0xe2ad92d2)) + setupCommand.getCommandType());
        }
    }

    private SetupAcknowledge processAke(AkeCommand akeCommand, int step) {
        if (readerSession == null || !readerSession.isSessionOpen()) {
            readerSession = settingsProvider.getDeviceInfoSource().openReaderSession(
                    SeosConstants.getSeosAppletAid(),
                    false
            );
        }

        // Responses keep the order of the commands. The first APDU with an invalid status stops
        // the remaining ones and throws, and processSetupCommand turns that into a FAILED
        // acknowledgement.
        List<String> responseApdus = new ArrayList<>();
        for (String apdu : akeCommand.getCommands()) {
            ApduCommand command = ApduCommand.parseHexString(apdu);
            ApduResult result = readerSession.process(command);
            if (result.isValidStatus()) {
                responseApdus.add(result.toHexString());
            } else {
                throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR);
            }
        }

        // Without the keep-session flag the session is closed here, so the next AKE command
        // reopens it.
        if (!akeCommand.isKeepSession()) {
            closeSession(step);
        }

        SetupAcknowledge acknowledge = new SetupAcknowledge();
        acknowledge.setCommandStatus(CommandStatus.OK);
        acknowledge.setResponseApdus(responseApdus);
        return acknowledge;
    }

    private void waitForPoll(SetupCommand setupCommand) {
        try {
            Thread.sleep(((PollForMoreData) setupCommand).getPollIntervalMillis());
        } catch (InterruptedException e) {
            // an interrupted wait only ends the poll delay early
        }
    }

    /**
     * Any loading error yields null instead of failing the setup that has already completed.
     */
    private EndpointInfo readEndpointInfo(SeosSeConnection keystoreManager) {
        try {
            return new SessionEndpointLoader(keystoreManager, deviceInfo, environment)
                .loadEndpointInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The request is queued before sending and the queue is cleared only after send returns. If
     * send throws, the request stays queued for a later resend, and the queue holds at most this
     * one entry while in flight.
     */
    private HttpResponse sendRequest(String url, String body, CertificateStore.HttpMethod  httpVerb) throws BleException {
        KeyInfo2 queuedRequest = new KeyInfo2(url, body, httpVerb);
        requestQueue.add(queuedRequest);
        HttpResponse response = httpClient.send(url, body, httpVerb, sessionToken);
        requestQueue.clear();
        return response;
    }

    private String getCommandUrl(String commandId) {
        return StringFormats.formatKeyValue(getBaseUrl(), commandId);
    }

    private String getBaseUrl() {
        return environment.url();
    }

    /**
     * A non-empty queue means an earlier command acknowledgement never finished sending, so that
     * request is repeated instead of starting a new redemption.
     */
    private HttpResponse redeemOrResend() throws BleException, InvitationException {
        if (requestQueue.isEmpty()) {
            return redeemInvitation();
        } else {
            return resendQueuedRequest();
        }
    }

    private HttpResponse resendQueuedRequest() throws BleException {
        // poll removes the queued entry; sendRequest adds it back while the resend is in flight.
        KeyInfo2 queuedRequest = requestQueue.poll();
        return sendRequest(
                queuedRequest.getKeyId(),
                queuedRequest.getKeyValue(),
                queuedRequest.getCertificate()
        );
    }

    private HttpResponse redeemInvitation() throws BleException, InvitationException {
        String url = getRedeemUrl();
        Map<EndpointApiProperty, String> apiProperties = EndpointPropertiesKt.buildSessionProperties(
            settingsProvider, properties);

        RedeemInvitationRequest body = new RedeemInvitationRequest();
        body.setInvitationCode(invitationCode);
        body.setProperties(apiProperties);

        // Unlike command acknowledgements, the redeem POST is sent directly and never queued, so a
        // failed redeem is not resent automatically.
        HttpResponse response = httpClient.send(url, new Gson().toJson(body), CertificateStore.HttpMethod.POST, sessionToken);
        // The status is reported before it is checked, so rejected codes are reported too.
        transportLink.sendStatus(response.getStatusCode());

        // 404 and 400 both mean the invitation code was not accepted. Other non-success statuses
        // are returned and handled by execute's error branch.
        if (response.getStatusCode() == 404 || response.getStatusCode() == 400) {
            throw new InvitationException(
                StringDecoder.decode("",
                        (char) (StringKeyPrimary.key() ^ 0xb6197115),
                        (char) (StringKeyPrimary.key() ^ 0xb619716f)),
                InternalErrorCode.UNKNOWN_INVITATION_CODE
            );
        }
        return response;
    }

    private String getRedeemUrl() {
        return StringFormats.formatValue(getBaseUrl());
    }

    /**
     * Carries an InternalErrorCode so that execute can report the specific cause instead of a
     * generic one.
     */
    public static class InvitationException extends Exception {
        private final InternalErrorCode errorCode;

        public InvitationException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }
    }
}
