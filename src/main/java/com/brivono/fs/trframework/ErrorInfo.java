/*
 * Describes a failure as an ErrorCode plus a string map of details and an optional exception.
 * Static factories build the common cases, and fromGattStatus turns a Bluetooth GATT status into
 * an error. toString renders all three parts and falls back to the default form if formatting
 * throws.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Locale;

class ErrorInfo
{
    private ErrorCode code;
    private Exception exception = null;
    /**
     * Keyed by plain strings such as methodName and gattStatus; only the factories in this class
     * fill it.
     */
    private final HashMap details = new HashMap();

    public ErrorInfo(ErrorCode code)
    {
        this.code = code;
    }

    public static ErrorInfo disconnected()
    {
        return new ErrorInfo(ErrorCode.Disconnected);
    }

    public static ErrorInfo notConnected()
    {
        return new ErrorInfo(ErrorCode.NotConnected);
    }

    public static ErrorInfo timeout()
    {
        return new ErrorInfo(ErrorCode.Timeout);
    }

    public ErrorCode getCode()
    {
        return this.code;
    }

    @Override
    public String toString()
    {
        try{
            return String.format(Locale.US,
                    "code: %s, details: %s, ex: %s",
                    ArgumentValidator.toStringOrEmpty(code), ArgumentValidator.toStringOrEmpty(details), ArgumentValidator.toStringOrEmpty(exception));
        } catch(Exception ignored){
            return super.toString();
        }
    }

    public static ErrorInfo operationFailed(String methodName)
    {
        ErrorInfo errorInfo = new ErrorInfo(ErrorCode.OperationFailed);
        errorInfo.details.put("methodName", methodName);
        return errorInfo;
    }

    /**
     * Returns null for GATT_SUCCESS, so a null result means success. Any other status becomes
     * OperationFailed, or InsufficientResources for 17, and records the method name and the status
     * as text, e.g. status 8 stores gattStatus "8".
     */
    public static ErrorInfo fromGattStatus(String methodName, int gattStatus)
    {
        if(gattStatus != BluetoothGatt.GATT_SUCCESS)
        {
            ErrorCode code = ErrorCode.OperationFailed;
            // GATT status 17: insufficient resources
            if (gattStatus == 17)
            {
                code = ErrorCode.InsufficientResources;
            }
            ErrorInfo errorInfo = new ErrorInfo(code);
            errorInfo.details.put("methodName", methodName);
            errorInfo.details.put("gattStatus", String.valueOf(gattStatus));
            return errorInfo;
        }
        return null;
    }
}
