/*
 * Holds reader options: a FileIdentifier stored as priority plus four flags, all set once in the
 * constructor and read back through getters.
 */
package com.telmerex.mobile.sdk.config;

import com.telmerex.mobile.sdk.model2.FileIdentifier;

public class ReaderSettings {
        private boolean active;
        private FileIdentifier priority;
        private boolean silent;
        private boolean secure;
        private boolean persistent;
        /**
         * Arguments go in the order priority, active, silent, secure, persistent; the four
         * booleans are positional, so swapping two still compiles. Nothing is checked, so priority
         * may be null.
         */
        public ReaderSettings(FileIdentifier priority,
                              boolean active,
                              boolean silent,
                              boolean secure,
                              boolean persistent) {
            this.priority = priority;
            this.active = active;
            this.silent = silent;
            this.secure = secure;
            this.persistent = persistent;
        }
        public boolean isActive() {
            return active;
        }

        public FileIdentifier getPriority() {
            return priority;
        }

        public boolean isSilent() {
            return silent;
        }

        public boolean isSecure() {
            return secure;
        }

        public boolean isPersistent() {
            return persistent;
        }

    }
