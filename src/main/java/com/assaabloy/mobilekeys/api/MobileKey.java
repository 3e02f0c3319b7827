package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Oid;

import java.util.Calendar;

/** A mobile key (credential) held on the endpoint. */
public class MobileKey {
    /** Identifies the key: the OID of its application data file and the key's value string. */
    public static final class Identifier {
        private final Oid oid;
        private final String value;

        public Identifier(Oid oid, String value) {
            this.oid = oid;
            this.value = value;
        }

        public Oid oid() {
            return oid;
        }

        public String value() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final Identifier identifier;
    private final boolean activated;
    private final String externalId;
    private final String label;
    private final String issuer;
    private final String type;
    private final Calendar beginDate;
    private final Calendar endDate;
    private final String configurationURL;
    private final String cardNumber;
    private final String readbackURL;

    public MobileKey(Identifier identifier, boolean activated, String externalId, String label, String issuer,
                     String type, Calendar beginDate, Calendar endDate, String configurationURL, String cardNumber,
                     String readbackURL) {
        this.identifier = identifier;
        this.activated = activated;
        this.externalId = externalId;
        this.label = label;
        this.issuer = issuer;
        this.type = type;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.configurationURL = configurationURL;
        this.cardNumber = cardNumber;
        this.readbackURL = readbackURL;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getLabel() {
        return label;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getType() {
        return type;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public String getConfigurationURL() {
        return configurationURL;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getReadbackURL() {
        return readbackURL;
    }

    @Override
    public String toString() {
        return "MobileKey[" + identifier + ", " + label + "]";
    }
}
