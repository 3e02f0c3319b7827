package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/** The outcome of a command: the status word and, if the applet sent any, the response object. */
public class CommandResult<S> {
    private final StatusWord statusWord;
    private final S responseData;

    public CommandResult(StatusWord statusWord, S responseData) {
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    public boolean hasResponseData() {
        return responseData != null;
    }

    public S responseData() {
        return responseData;
    }
}
