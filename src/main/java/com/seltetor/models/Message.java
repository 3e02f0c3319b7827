package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import java.util.UUID;

public class Message extends BaseVO {

    private static final long serialVersionUID = 1L;

    private UUID MessageGuid;
    private String Title;
    private String Content;
    private String ImageUrl;
    private String Link;
    private boolean GatedLink;
    private boolean DelayedTransition;
    private String AddedOn;
    private boolean IsRead;

    public UUID getMessageGuid() {
        return MessageGuid;
    }

    public String getTitle() {
        return Title;
    }

    public String getContent() {
        return Content;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public String getLink() {
        return Link;
    }

    public boolean getGatedLink() {
        return GatedLink;
    }

    public boolean getDelayedTransition() {
        return DelayedTransition;
    }

    public String getAddedOn() {
        return AddedOn;
    }

    public boolean getIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

}
