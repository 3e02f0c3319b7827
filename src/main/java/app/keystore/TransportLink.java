/*
 * Turns setup and transport outcomes into events added to a Store, and handles one message by
 * removing it from that store. Two counters persist across calls and are shared by sendSetupResult
 * and sendCommandProgress. A command of ordinal 1 only counts itself, and the ordinal-2 events
 * report that count. Each ordinal-3 event takes the next sequence number. A null error code
 * becomes UNKNOWN_ERROR, and command types past ordinal 3 produce no event.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

public class TransportLink {
    private final Store eventSink;
    /**
     * Bumped before use, so the first ordinal-3 event carries 1.
     */
    private int sequenceNumber = 0;
    /**
     * Counts ordinal-1 commands seen so far and is never reset. After two of them, a poll error
     * reports 2.
     */
    private int commandCount = 0;

    public TransportLink(Store keyStore) {
        this.eventSink = keyStore;
    }

    private InternalErrorCode codeOrUnknown(InternalErrorCode code) {
        return code != null ? code : InternalErrorCode.UNKNOWN_ERROR;
    }

    public void sendError(int status, InternalErrorCode code) {
        eventSink.add(new ErrorCodeEvent(status, codeOrUnknown(code)));
    }

    public void sendApiError(ApiException e, int i) {
        eventSink.add(new SequencedApiError(e, Integer.valueOf(i)));
    }

    public void sendSetupResult(SetupCommand command, InternalErrorCode code, int i) {
        InternalErrorCode code2 = codeOrUnknown(code);
        // Branches follow the declaration order of the setup command types.
        int i2 = command.getCommandType().ordinal();
        if (i2 == 0) {
            eventSink.add(new StatusFailure(i, code2));
        } else if (i2 == 1) {
            this.commandCount++;
        } else if (i2 == 2) {
            eventSink.add(new PollErrorDetails(i, code2, this.commandCount));
        } else if (i2 == 3) {
            eventSink.add(new AkeEvent(i, ++this.sequenceNumber, code2));
        }
    }

    public void sendStatus(int i) {
        eventSink.add(new HttpStatusEvent(i));
    }

    public void sendMessage(String str) {
        // Unlike the other senders, this removes the string from the store rather than adding an
        // event.
        eventSink.remove(str);
    }

    public void sendCompletion() {
        eventSink.add(new DefaultBag());
    }

    public void sendCommandProgress(SetupCommand command, int i) {
        // Branches follow the declaration order of the setup command types.
        int i2 = command.getCommandType().ordinal();
        if (i2 == 0) {
            eventSink.add(new StatusFailure(i));
        } else if (i2 == 1) {
            this.commandCount++;
        } else if (i2 == 2) {
            eventSink.add(new PollErrorDetails(i, this.commandCount));
        } else if (i2 == 3) {
            this.sequenceNumber++;
            eventSink.add(new AkeEvent(i, this.sequenceNumber));
        }
    }
}
