/*
 * Wraps a Seos Session together with the secure element connection it runs on, and refuses use
 * after closing. isSessionOpen needs both the local flag and the inner session to be open.
 * execute, reSelect and selectionResult each call checkOpen first, which throws ApiException
 * API_SESSION_CLOSED otherwise.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardedSession implements Session, SessionBase {

    private static final Logger logger = LoggerFactory.getLogger(GuardedSession.class);

    private final SecureElementConnection connection;

    private final Session session;

    private boolean open;

    public GuardedSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
        this.open = true;
    }

    private void checkOpen() {
        if (!isSessionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }

    @Override
    public void close() {
        // Repeat calls do nothing once closed; the flag is cleared before the session and then the
        // connection are closed, so later calls are refused even if either close throws.
        if (isSessionOpen()) {
            open = false;
            session.close();
            connection.close();
        }
    }

    @Override
    public <S> CommandResult<S> execute(Command<S> command) {
        checkOpen();
        return session.execute(command);
    }

    @Override
    public boolean isOpen() {
        return isSessionOpen();
    }

    @Override
    public boolean isSessionOpen() {
        // Also reports closed when the inner session closed on its own, without a call to close.
        return open && session.isOpen();
    }

    @Override
    public void reSelect(SessionParameters sessionParameters) throws SessionException {
        checkOpen();
        session.reSelect(sessionParameters);
    }

    @Override
    public SelectionResult selectionResult() {
        checkOpen();
        return session.selectionResult();
    }

}
