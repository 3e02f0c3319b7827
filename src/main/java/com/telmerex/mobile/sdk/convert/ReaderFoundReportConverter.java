package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.ReaderOperationMode;
import com.telmerex.mobile.sdk.model2.ReaderReport;

import java.util.UUID;

/**
 * Converts between the internal {@link ReaderReport} and the public {@link ReaderFoundReport}.
 */
public final class ReaderFoundReportConverter {

    private ReaderFoundReportConverter() {
    }

    public static ReaderFoundReport toReaderFoundReport(ReaderReport report) {
        return report == null ? null : new Report(report);
    }

    /** Returns null when the public report cannot be turned into an internal one. */
    public static ReaderReport convert(ReaderFoundReport report) {
        if (report instanceof Report) {
            return ((Report) report).report;
        }
        if (report == null || report.getReaderUuid() == null || report.getReaderDesignator() == null
                || report.getReaderOperationMode() == null) {
            return null;
        }
        ReaderReport.ReaderMode mode = report.getReaderOperationMode() == ReaderOperationMode.SLEEP
                ? ReaderReport.ReaderMode.SLEEP : ReaderReport.ReaderMode.CONNECTABLE;
        return new ReaderReport(mode, report.getReaderDesignator(), report.getRssi(),
                report.hasTxPower() ? report.getTxPower() : Integer.MIN_VALUE, report.getTimestamp(),
                report.getReaderUuid(), null);
    }

    private static final class Report implements ReaderFoundReport {
        private final ReaderReport report;

        Report(ReaderReport report) {
            this.report = report;
        }

        @Override
        public UUID getReaderUuid() {
            return report.getSenderUuid();
        }

        @Override
        public int getTxPower() {
            return report.getStatusFlags();
        }

        @Override
        public boolean hasTxPower() {
            return report.hasStatus();
        }

        @Override
        public ReaderOperationMode getReaderOperationMode() {
            return report.getMode() == ReaderReport.ReaderMode.SLEEP ? ReaderOperationMode.SLEEP : ReaderOperationMode.CONNECTABLE;
        }

        @Override
        public byte[] getReaderDesignator() {
            return report.getData();
        }

        @Override
        public long getTimestamp() {
            return report.getTimestamp();
        }

        @Override
        public int getRssi() {
            return report.getRssi();
        }
    }
}
