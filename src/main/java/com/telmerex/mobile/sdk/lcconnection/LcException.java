/*
 * Checked exception that pairs a StatusCode with a detail string. ResponseBuilder.errorResponse
 * puts the status, the describeStatus text and this description into the response status section.
 */
package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.errors.ByteUtils2;

public class LcException extends Exception {

    private StatusCode status ;
    private String description ;

    public LcException(StatusCode status, String description) {
        super(description) ;

        this.status = status ;
        this.description = description ;
     }

    /**
     * Create a human friendly error description
     * @param status of JSON exec
     * @return description of error
     */
    public static String describeStatus(StatusCode status) {

        // Every StatusCode value has its own case, so this default is only a fallback. A null
        // status makes the switch throw NullPointerException.
        String desc = "General Error";

        switch(status) {
            case SUCCESS:
                desc = "Success";
                break;
            case GENERAL_ERROR:
                desc = "General Error";
                break;
            case UNKNOWN_OPERATION:
                desc = "Unknown Operation";
                break;
            case WRONG_API_VERSION:
                desc = "Wrong API version";
                break;
            case INVALID_PARAMETER:
                desc = "Invalid Parameter";
                break;
            case FILE_NOT_FOUND:
                desc = "File not found";
                break;
            case FILE_LOCKED_FOR_WRITING:
                desc = "File locked for writing";
                break;
            case FILE_SAVE_ERROR:
                desc = "Error while saving file data";
                break;
            case FILE_WRONG_PRECONDITION:
                desc = "Wrong Precondition";
                break;
            case INVALID_MAIN_OR_SUBFILE_USAGE:
                desc = "Invalid main- or subfile usage";
                break;
        }

        return desc ;
    }

    public StatusCode getStatus() { return this.status; }
    public String getStatusText() { return describeStatus(this.status); }

    /**
     * super gets an empty string, so getMessage is empty and getDescription holds the hex form of
     * the bytes. If the hex conversion throws, the status becomes GENERAL_ERROR and the conversion
     * error message is stored instead.
     */
    public LcException(StatusCode errorStatus, byte[] errorDescription) {
        super("");

        String desc = "";

        try {
            desc = ByteUtils2.toHex(errorDescription);
        } catch (Exception ex) {
            errorStatus = StatusCode.GENERAL_ERROR;
            desc = ex.getLocalizedMessage();
        }
        this.status = errorStatus;
        this.description = desc;
    }

    /**
     * Returns the text given to the constructor, or the hex form of the byte description.
     */
    public String getDescription() { return this.description ; }
}
