/*
 * Carries a single success flag, false by default, read through getSuccess and written through
 * setSuccess.
 */
package com.seltetor.models.MessageCenter;

import com.seltetor.sdk.BaseVO;

public class MessagesUpdateResponse extends BaseVO {
    private boolean Success;

    public boolean getSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }
}
