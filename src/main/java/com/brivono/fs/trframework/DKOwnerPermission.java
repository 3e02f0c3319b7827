package com.brivono.fs.trframework;

/**
 * Contains detailed information about a permission granted to an owner.
 */
public final class DKOwnerPermission {
    /**
     * Creates a new DKOwnerPermission from a {@link CookieRecord} instance.
     *
     * @param cookieRecord cookie record
     */
    DKOwnerPermission(CookieRecord cookieRecord) {
        // Missing record values become 0 or false, so a zero id or system code cannot be told
        // apart from an absent one.
        this.ownerId = StringUtil.longOrZero(cookieRecord.getOwnerId());
        this.systemCode = StringUtil.longOrZero(cookieRecord.getSystemCode());
        this.systemWideAccess = StringUtil.booleanOrFalse(cookieRecord.getSystemWide());
        this.nextGenCredential = cookieRecord.hasProtobufType();
    }

    /**
     * @return the owner identifier
     */
    public long getOwnerId() {
        return ownerId;
    }

    /**
     * @return the system code
     */
    public long getSystemCode() {
        return systemCode;
    }

    /**
     * @return true if the owner is next generation credential
     */
    public boolean isNextGenCredential() {
        return nextGenCredential;
    }

    /**
     * @return true if the owner has system wide access
     */
    public boolean isSystemWideAccess() {
        return systemWideAccess;
    }

    private final long ownerId;
    private final long systemCode;
    private final boolean systemWideAccess;
    private final boolean nextGenCredential;
}
