package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility methods for Protobuf Messages.
 */
abstract class ProtobufUtils {

    private static void logException(String methodName, Exception ex) {
    }

    private static void logFormatted(String methodName, String format, Object... args) {
    }

    /**
     * Parses the raw Message from the Broker Session and returns a Protobuf Message for further
     * processing.
     *
     * @param command the raw Command ID extracted from the Message.
     * @param data    the payload of the Message.
     * @return a Protobuf Message or {@code null} if not parsable.
     */
    static Object parseRawMessage(int command, byte[] data) {
        try {
            switch (command) {
                case 0x81:
                    return NextGenProtocol.ConnectResponseInEccMode.parseFrom(data);

                case 0x83:
                    return NextGenProtocol.AuthorizeWithUserPinCodeResponseInEccMode.parseFrom(data);

                case 0x85:
                    return NextGenProtocol.AuthorizeWithDeviceModuleCodeResponseInEccMode.parseFrom(data);

                case 0x87:
                    return NextGenProtocol.UpdateEnvironmentPublicKeyResponseInEccMode.parseFrom(data);

                case 0x89:
                    return NextGenProtocol.ProcessLegacyDeviceResponseInEccMode.parseFrom(data);

                case 0x93:
                    return NextGenProtocol.RequestDevicePublicInfoResponse.parseFrom(data);

                case 0x95:
                    return NextGenProtocol.ProvisionDeviceWithNewPayloadResponse.parseFrom(data);
            }
        } catch (Exception ex) {
            logException("parseBrokerMessage", ex);
            return null;
        }

        logFormatted("parseBrokerMessage", "Unknown or Unhandled Raw Type Message: %d", command);
        return null;
    }

    /**
     * Parses the NextGen Message Frame from the Credential Cookie Record and returns a Protobuf Message for
     * further processing.
     *
     * @param msgFrame the Message frame that was read from the cookie.
     *
     * @return a Protobuf message or {@code null} if not parseable.
     */
    static Object parseMessageFrame(CookieRecord msgFrame) {
        return parseCredentialData(msgFrame.getData(), msgFrame.getProtobufType());
    }

    /**
     * Parses the Credential Data from the Credential Cookie Record and returns a Protobuf Message for further
     * processing.
     *
     * @param data          the data from the credential cookie.
     * @param protobufType  the Protobuf type identifier of the credential.
     *
     * @return a Protobuf message or {@code null} if not parseable.
     */
    static Object parseCredentialData(byte[] data, int protobufType) {
        if (data == null) {
            return null;
        }

        try {

            switch (protobufType) {
                case 0x01:
                    return NextGenCredential.KeyIdentityCredential.parseFrom(data);
                case 0x02:
                    return NextGenCredential.KeyConfigurationCredential.parseFrom(data);
                case 0x03:
                    return NextGenCredential.KeyIdentityConfigurationCredentialSignature.parseFrom(data);
                case 0x04:
                    return NextGenCredential.KeyAuthorizationCredential.parseFrom(data);
                case 0x05:
                    return NextGenCredential.KeyAuthorizationCredentialWithSignature.parseFrom(data);
                case 0x06:
                    return NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential.parseFrom(data);
                case 0x07:
                    return NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature.parseFrom(data);
                case 0x08:
                    return NextGenCredential.RemoteMCSDevicePayloadCredential.parseFrom(data);
                default:
                    logFormatted("parseCredentialData", "Unknown or Unhandled Raw Type Message: %d", data);
                    return null;
            }
        } catch (Exception ex) {
            logException("parseCredentialData", ex);
        }

        return null;
    }

    /**
     * Converts the encoded Protobuf Timestamp to milliseconds since the UNIX epoch.
     *
     * @param timestamp The encoded UTC Timestamp value.
     * @return The converted millisecond value.
     */
    static long timestampToMillis(NextGenCredential.DeviceDateTime timestamp) {
        if (timestamp == null) {
            return 0;
        }

        Calendar cal = Calendar.getInstance(TimeFormatter.utcTimeZone());
        cal.set(Calendar.YEAR, timestamp.getYear());
        cal.set(Calendar.MONTH, timestamp.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, timestamp.getDay());
        cal.set(Calendar.HOUR_OF_DAY, timestamp.getHour());
        cal.set(Calendar.MINUTE, timestamp.getMinute());
        cal.set(Calendar.SECOND, timestamp.getSecond());
        cal.set(Calendar.MILLISECOND, 0);
        Date timeStampDate = cal.getTime();
        long result = timeStampDate.getTime();

        logFormatted("timestampFrom", "Protobuf Timestamp, %d-%d-%d %d:%d:%d ==> %s",
                timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(), timestamp.getHour(),
                timestamp.getMinute(), timestamp.getSecond(), cal.toString());

        return result;
    }

    /**
     * Converts a millisecond value to a DeviceDateTime Protobuf message.
     *
     * @param millis The input value in milliseconds since the UNIX epoch.
     * @return The converted DeviceDateTime value.
     */
    static NextGenCredential.DeviceDateTime millisToDeviceDateTime(long millis) {
        Date timestamp = new Date(millis);

        Calendar cal = Calendar.getInstance(TimeFormatter.utcTimeZone());
        cal.setTime(timestamp);
        cal.set(Calendar.MILLISECOND, 0);

        int month = cal.get(Calendar.MONTH) + 1;

        return NextGenCredential.DeviceDateTime.newBuilder()
                .setYear(cal.get(Calendar.YEAR))
                .setMonth(month)
                .setDay(cal.get(Calendar.DAY_OF_MONTH))
                .setHour(cal.get(Calendar.HOUR_OF_DAY))
                .setMinute(cal.get(Calendar.MINUTE))
                .setSecond(cal.get(Calendar.SECOND))
                .build();
    }

    /**
     * Converts a BrokerCommand to a ByteString for use with Protobuf fields.
     *
     * @param arg the input BrokerCommand (or {@code null})
     * @return a ByteString
     */
    static ByteString toByteStringFromFrame(BrokerCommand arg) {
        if (arg == null) {
            return ByteString.EMPTY;
        } else {
            return toByteString(arg.toByteArray());
        }
    }

    /**
     * Converts a raw byte array to a ByteString for use with Protobuf fields.
     *
     * @param arg the input byte array.
     * @return a ByteString.
     */
    static ByteString toByteString(byte[] arg) {
        if (arg == null) {
            return ByteString.EMPTY;
        } else {
            return ByteString.copyFrom(arg);
        }
    }
}
