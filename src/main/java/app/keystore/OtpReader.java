/*
 * Reads the OTP counter or the formatted OTP value from the Seos applet through SeosSeConnection.
 * Each read opens its own session that selects the ADF by the mobile key's OID with privacy keys
 * disabled on KEY_0, sends one get-object command, and checks the result with ResponseChecker. A
 * result with no payload raises SecureElementException naming the key. The session is closed in a
 * finally block whether the read succeeds or fails.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

/**
 * Retrieves OTP data from a credential.
 */
public class OtpReader {

    /**
     * Supplies the sessions and the migration, wait and applet-select steps run before each one.
     */
    private final SeosSeConnection connection;
    /**
     * Its identifier's OID picks the ADF, and its string form is appended to the no-data error
     * message.
     */
    private final MobileKey mobileKey;

    public OtpReader(SeosSeConnection connection, MobileKey mobileKey) {
        this.connection = connection;
        this.mobileKey = mobileKey;
    }

    /**
     * Retrieves the current OTP counter from the device. Opens a session with the card for this purpose.
     *
     * @throws SessionException An error occurred during the retrieval process.
     * @return OTP counter
     */
    public long readOtpCounter() throws SessionException {
        // Stays null if openSession throws, so the finally block only closes a session that was
        // really opened.
        Session session = null;
        try {
            SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));

            session = connection.openSession(builder.build());

            CommandResult otpSelectResult = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
            // Rejects a failed command before its data is read; the second argument is a message
            // built by StringDecoder.
            ResponseChecker.check(otpSelectResult, StringDecoder.decodePair("",
                    (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad9221),
                    (char) (SecondaryKeySource.secondaryKey() ^ 0x478fad1e)));

            // A result that passes the check can still carry no payload, which is treated as an
            // error here.
            if (!otpSelectResult.hasResponseData()) {
                throw new SecureElementException(
                        StringDecoder.decodeTriple("",
                                (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad929b),
                                (char) (TertiaryKeySource.tertiaryKey() ^ 0xc160dc6a),
                                (char) (QuaternaryKeySource.quaternaryKey() ^ 0xb6197163))
                                + mobileKey
                );
            }

            // Relies on the OTP_COUNTER_VALUE object decoding to OtpCounter; any other type would
            // throw ClassCastException.
            OtpCounter counter = (OtpCounter) otpSelectResult.responseData();
            return counter.counter();

        } finally {
            // The return value is computed before this runs, so the session is closed on success
            // as well as on failure.
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Retrieves the current OTP value. Opens a session with the card for this purpose.
     *
     * @throws SessionException An error occurred during the retrieval process.
     * @return OTP value
     */
    public String readOtpValue() throws SessionException {
        Session session = null;
        try {
            SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));

            session = connection.openSession(builder.build());

            // Same session setup as readOtpCounter, but asks for the OTP_VALUE object.
            CommandResult result = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            ResponseChecker.check(result, StringDecoder.decodePair("",
                    (char) (PrimaryKeySource.primaryKey() ^ 0xe2ad92e5),
                    (char) (TertiaryKeySource.tertiaryKey() ^ 0xc160dc9d)));

            if (!result.hasResponseData()) {
                throw new SecureElementException(
                        StringDecoder.decodeTriple("",
                                (char) (SecondaryKeySource.secondaryKey() ^ 0x478fad87),
                                (char) (SecondaryKeySource.secondaryKey() ^ 0x478fadaa),
                                (char) (TertiaryKeySource.tertiaryKey() ^ 0xc160dc99))
                                + mobileKey
                );
            }

            // Returns the value in the form produced by OtpValue.formatted(), not as raw response
            // bytes.
            OtpValue value = (OtpValue) result.responseData();
            return value.formatted();

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
