package com.assaabloy.mobilekeys.api.tsm;

import java.net.URI;

/** An endpoint server environment: its code, name, URL and the public-key pin of its certificate. */
public final class Environment {
    private final int code;
    private final String displayName;
    private final String url;
    private final String publicKey;

    public Environment(int code, String displayName, String url, String publicKey) {
        this.code = code;
        this.displayName = displayName;
        this.url = url;
        this.publicKey = publicKey;
    }

    public int code() {
        return code;
    }

    public String displayName() {
        return displayName;
    }

    public String url() {
        return url;
    }

    /** The host name of the URL. */
    public String host() {
        return URI.create(url).getHost();
    }

    public String publicKey() {
        return publicKey;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
