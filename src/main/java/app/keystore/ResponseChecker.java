package app.keystore;

import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

/** Fails a card command that did not answer 9000. */
public final class ResponseChecker {
    private ResponseChecker() {
    }

    public static void check(CommandResult<?> result, String what) {
        if (result == null || !StatusWord.NO_ERROR.equals(result.statusWord())) {
            throw new SeosException(what + " failed: " + (result == null ? "no response" : result.statusWord()));
        }
    }
}
