package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

/** An open session with the Seos applet. */
public interface Session {
    void close();

    <S> CommandResult<S> execute(Command<S> command);

    boolean isOpen();

    void reSelect(SessionParameters sessionParameters) throws SessionException;

    SelectionResult selectionResult();
}
