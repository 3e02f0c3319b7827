package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/** What the credential tells a reader at the end of an NFC transaction, judged from the status word. */
public enum ReaderConnectionInfoType {
    SUCCESS,
    NO_CREDENTIAL,
    FAILURE;

    public static ReaderConnectionInfoType fromStatusWord(StatusWord statusWord) {
        if (StatusWord.NO_ERROR.equals(statusWord)) {
            return SUCCESS;
        } else if (StatusWord.FILE_NOT_FOUND.equals(statusWord)) {
            return NO_CREDENTIAL;
        }
        return FAILURE;
    }
}
