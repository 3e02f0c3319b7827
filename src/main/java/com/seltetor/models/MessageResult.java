package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import java.util.List;

public class MessageResult extends BaseVO {

    private static final long serialVersionUID = 1L;

    private List<Message> Messages;

    public List<Message> getMessages() {
        return Messages;
    }

}
