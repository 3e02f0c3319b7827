package com.assaabloy.mobilekeys.api.hce;

/** How NFC (host card emulation) openings behave. */
public class NfcParameters {
    /** Decides whether an NFC opening may be tried now. */
    public interface AttemptNfcPredicate {
        boolean attemptNfc();
    }

    private final AttemptNfcPredicate attemptNfcPredicate;
    private final boolean attemptNfcWithScreenOff;
    private final int numberOfNfcTransactionsNeeded;
    private final long transactionBackOff;
    private final int timeout;

    public NfcParameters(AttemptNfcPredicate attemptNfcPredicate, boolean attemptNfcWithScreenOff,
                         int numberOfNfcTransactionsNeeded, long transactionBackOff, int timeout) {
        this.attemptNfcPredicate = attemptNfcPredicate;
        this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
        this.numberOfNfcTransactionsNeeded = numberOfNfcTransactionsNeeded;
        this.transactionBackOff = transactionBackOff;
        this.timeout = timeout;
    }

    public AttemptNfcPredicate attemptNfcPredicate() {
        return attemptNfcPredicate;
    }

    public boolean attemptNfcWithScreenOff() {
        return attemptNfcWithScreenOff;
    }

    public int numberOfNfcTransactionsNeeded() {
        return numberOfNfcTransactionsNeeded;
    }

    public long transactionBackOff() {
        return transactionBackOff;
    }

    /** Timeout of an NFC transaction in milliseconds; 0 for none. */
    public int timeout() {
        return timeout;
    }
}
