/*
 * Wraps a FileName and bases equality, hashing and the printed form on it alone, allowing the name
 * to be null.
 */
package com.telmerex.mobile.sdk.file;

public final class SubFile {
    private FileName fileName;

    public SubFile(FileName fileName) {
        this.fileName = fileName;
    }

    public FileName getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(Object instance) {
        if (this == instance) {
            return true;
        }
        if (instance == null || SubFile.class != instance.getClass()) {
            return false;
        }

        SubFile other = (SubFile) instance;

        // Two instances match when both names are null or FileName.equals holds.
        if (this.fileName != null ? !this.fileName.equals(other.fileName) : other.fileName != null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // A null file name hashes to 12989; otherwise the result is the FileName hash plus 12989,
        // so equal names give equal hashes.
        int result = (this.fileName == null) ? 0 : this.fileName.hashCode();

        result = result + 12989;
        return result;
    }

    @Override
    public String toString() {
        return "SDK Sub File with id  " + ((this.fileName != null) ? this.fileName.toString() : "Unknown");
    }
}
