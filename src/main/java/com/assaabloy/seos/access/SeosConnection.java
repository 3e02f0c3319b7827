package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/** Opens Seos sessions over a secure-element connection on which the applet is selected. */
public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    public Session establishSession(SessionParameters parameters) throws SessionException {
        ApduSession session = new ApduSession(connection);
        session.reSelect(parameters);
        return session;
    }

    /** Sends one command, collecting the rest of the response while the applet answers 61xx. */
    static ApduResult transmit(SecureElementConnection connection, ApduCommand command) throws IOException {
        ApduResult result = connection.send(command);
        if (!result.isMoreDataStatus()) {
            return result;
        }
        FluentOutputStream data = new FluentOutputStream().write(result.data());
        while (result.isMoreDataStatus()) {
            result = connection.send(SeosApduFactory.getResponseCommand(result.status()));
            data.write(result.data());
        }
        return new ApduResult(data.write(result.status().toBytes()).toByteArray());
    }

    private static final class ApduSession implements Session {
        private final SecureElementConnection connection;
        private SelectionResult selectionResult;
        private boolean open = true;

        ApduSession(SecureElementConnection connection) {
            this.connection = connection;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public <S> CommandResult<S> execute(Command<S> command) {
            if (!open) {
                throw new SeosException("Session is closed");
            }
            try {
                ApduResult result = transmit(connection, command.toApdu());
                S data = result.isValidStatus() && result.hasData() ? command.parse(result.data()) : null;
                return new CommandResult<>(result.status(), data);
            } catch (IOException e) {
                throw new SeosException("Command failed: " + e.getMessage());
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void reSelect(SessionParameters parameters) throws SessionException {
            PrivacyKeyset keyset = parameters.privacyKeyset();
            ApduCommand select = parameters.selection().command(keyset == null ? 0 : keyset.keyReference());
            if (select == null) {
                selectionResult = new SelectionResult(null);
                return;
            }
            try {
                ApduResult result = transmit(connection, select);
                if (!result.isValidStatus()) {
                    throw new SessionException("Selection failed with " + result.status());
                }
                selectionResult = new SelectionResult(result.data());
            } catch (IOException e) {
                throw new SessionException("Selection failed", e);
            }
        }

        @Override
        public SelectionResult selectionResult() {
            return selectionResult;
        }
    }
}
