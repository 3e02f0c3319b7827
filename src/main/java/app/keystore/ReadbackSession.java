/*
 * Runs a readback exchange between a service provider endpoint and the Seos applet on the secure
 * element. runReadback posts the reader id and key and receives a batch of hex APDUs with a
 * session id. It forwards the batch through a ReaderSession via processApdus and PUTs the
 * collected hex responses back, repeating until the server returns an empty batch. The reader
 * session is opened only once a non-empty batch arrives, and it is closed in a finally block.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds logic for read back phase process.
 */
public class ReadbackSession {
    private final SeosSeConnection sessionOpener;
    private final String readerId;
    private final String readerKey;
    private CertificateStore transport = new EndpointHttpClient();

    public ReadbackSession(SeosSeConnection sessionOpener, String readerId, String readerKey) {
        this.sessionOpener = sessionOpener;
        this.readerId = readerId;
        this.readerKey = readerKey;
    }

    /**
     * Returns every raw response as hex, including the intermediate parts from more-data chaining,
     * so the list length need not match the command count.
     */
    private List<String> processApdus(ReaderSession readerSession, List<String> apduList) {
        List<String> responseList = new ArrayList<>(apduList.size());

        for (String hexApduCommand : apduList) {
            ApduCommand command = ApduCommand.parseHexString(hexApduCommand);
            ApduResult response;

            do {
                response = readerSession.process(command);
                responseList.add(response.toHexString());
                if (response.isMoreDataStatus()) {
                    // While the card reports more data, a response command built from that status
                    // fetches the next part, and each part is added to the list.
                    command = SeosApduFactory.getResponseCommand(response.status());
                }
            } while (response.isMoreDataStatus());

            // Stops at the first command whose final status is invalid, so later commands are
            // never sent and the server receives responses up to and including the failing one.
            if (!response.isValidStatus()) {
                return responseList;
            }
        }

        return responseList;
    }

    /**
     * Replaces the default EndpointHttpClient; it only takes effect if called before runReadback,
     * which reads the field on each request.
     */
    public void setTransport(CertificateStore transport) {
        this.transport = transport;
    }

    /**
     * Throws SecureChannelException whenever the POST or any PUT reply is unsuccessful, with the
     * server's error message appended.
     */
    public void runReadback(String serviceProviderUrl) throws BleException {
        ReaderSession readerSession = null;

        try {
            String json = new Gson().toJson(new Open(readerId, readerKey));
            HttpResponse response = transport.executeRequest(serviceProviderUrl, json, CertificateStore.HttpMethod.POST, null);

            if (!response.isSuccessful()) {
                throw new SecureChannelException(StringDecoder.decodeText("", (char) (XorKeyC.keyB() ^ 0xc160dcc2),
                        (char) (0xb6197165 ^ CharKeyOne.keyC())) + response.getErrorMessage());
            }

            Apdus apduList = new Gson().fromJson(response.getBody(), Apdus.class);
            // An empty first batch returns before any reader session is opened, so finally finds
            // readerSession still null.
            if (apduList.getReadbackApdus().isEmpty()) {
                return;
            }

            readerSession = sessionOpener.openReaderSession(SeosConstants.getSeosAppletAid(), false);

            // Each PUT reply carries the next batch, and its session id is echoed back on the
            // following PUT; the loop ends when the server sends an empty list.
            while (!apduList.getReadbackApdus().isEmpty()) {
                List<String> responseList = processApdus(readerSession, apduList.getReadbackApdus());
                json = new Gson().toJson(new Apdus(apduList.getSessionId(), responseList));
                response = transport.executeRequest(serviceProviderUrl, json, CertificateStore.HttpMethod.PUT, null);

                if (!response.isSuccessful()) {
                    throw new SecureChannelException(StringDecoder.decode("", (char) (XorKeyD.keyD() ^ 0x478fad82),
                            (char) (CharKeyOne.keyC() ^ 0xb619713d), (char) (0xb6197165 ^ CharKeyOne.keyC()))
                            + response.getErrorMessage());
                }

                apduList = new Gson().fromJson(response.getBody(), Apdus.class);
            }
        } finally {
            // Null when a request failed or the first batch was empty, since the session is opened
            // only after the first successful reply.
            if (readerSession != null) {
                readerSession.close();
            }
        }
    }
}
