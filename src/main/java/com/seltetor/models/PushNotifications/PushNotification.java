/*
 * Holds the content of one push notification in mutable fields: title, body and link text, two
 * link flags, and an image. The constructor fills every field through its setters, so any logic
 * later added to a setter also runs at construction.
 */
package com.seltetor.models.PushNotifications;

import android.graphics.Bitmap;

/**
 * A received push notification: title, body, link, link flags and an optional image.
 */
public class PushNotification {
    //region Properties
    private String Title;
    private String Body;
    private String Link;
    /**
     * The constructor always sets both flags from its arguments; after that, the setters can
     * change them independently.
     */
    private boolean IsGatedLink;
    private boolean IsDelayedTransition;
    /**
     * The constructor stores whatever Bitmap it receives, including null, without checks.
     */
    private Bitmap Image;
    // endregion

    // region Constructors
    public PushNotification(String title, String body, String link, boolean isGatedLink, boolean isDelayedTransition, Bitmap image) {
        // The order of these calls does not matter, since each writes a separate field.
        this.setTitle(title);
        this.setBody(body);
        this.setLink(link);
        this.setGatedLink(isGatedLink);
        this.setDelayedTransition(isDelayedTransition);
        this.setImage(image);
    }
    // endregion

    // region Getters / Setters
    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public boolean isGatedLink() {
        return IsGatedLink;
    }

    public void setGatedLink(boolean gatedLink) {
        IsGatedLink = gatedLink;
    }

    public boolean isDelayedTransition() {
        return IsDelayedTransition;
    }

    public void setDelayedTransition(boolean delayedTransition) {
        IsDelayedTransition = delayedTransition;
    }

    public Bitmap getImage() {
        return Image;
    }

    /**
     * The Bitmap reference is stored directly, so the caller and this object share the same image
     * instance.
     */
    public void setImage(Bitmap image) {
        Image = image;
    }
    // endregion
}
