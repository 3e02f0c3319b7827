package app.keystore;

import com.assaabloy.seos.access.apdu.ApduResult;
import java.util.ArrayList;
import java.util.List;

/** The card's responses to an offline APDU script, as the hex strings the server expects. */
public class OfflineScriptResult {
    private final List<ApduResult> results;

    public OfflineScriptResult(List<ApduResult> results) {
        this.results = results;
    }

    public List<String> getResponseApdus() {
        List<String> responses = new ArrayList<>(results.size());
        for (ApduResult result : results) {
            responses.add(result.toHexString());
        }
        return responses;
    }
}
