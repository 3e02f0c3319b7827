/*
 * Decodes an ASN.1 sequence of three integers (version, id and level) into an immutable record.
 * Only version 1 is accepted. IOExceptions from reading are rethrown as ApiException.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class SeosInfo {

    public static final SeosTag TAG = new SeosTag(0xFF01);
    /**
     * isValid compares by identity, so only this instance is invalid. A separately built object
     * with the same fields still counts as valid.
     */
    public static final SeosInfo INVALID = new SeosInfo(1, null, -1);

    private final int version;
    private final String id;
    private final int level;

    public SeosInfo(int version, String id, int level) {
        this.version = version;
        this.id = id;
        this.level = level;
    }

    public static SeosInfo parse(byte[] data) {
        try (ASN1InputStream asn1InputStream = new ASN1InputStream(data)) {
            // A root that is not a sequence, or one with fewer than three elements, fails through
            // the cast or nextElement rather than through the IOException handler.
            ASN1Sequence sequence = (ASN1Sequence)asn1InputStream.readObject();
            Enumeration asn1Encodables = sequence.getObjects();
            ASN1Integer versionAsn1 = (ASN1Integer)asn1Encodables.nextElement();
            int version = versionAsn1.getValue().intValue();
            // The rejected version number is appended to the message.
            if (version != 1) throw new ApiException(InternalErrorCode.INTERNAL_ERROR, StringDecoder.decode("",
                    (char) (SeedE2AD.value() ^ 0xe2ad9296),
                    (char) (Seed478F.value() ^ 0x478fad18)) + version);
            ASN1Integer idAsn1 = (ASN1Integer)asn1Encodables.nextElement();
            ASN1Integer levelAsn1 = (ASN1Integer)asn1Encodables.nextElement();
            // The id and level integers are read as unsigned values. The id becomes its decimal
            // string, and the level is narrowed to int. Elements after the third are ignored.
            return new SeosInfo(version, String.valueOf(idAsn1.getPositiveValue()), levelAsn1.getPositiveValue().intValue());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e, StringDecoder.decodeExtended("",
                    (char) (Seed478F.value() ^ 0x478fad85),
                    (char) (SeedE2AD.value() ^ 0xe2ad9247),
                    (char) (Seed478F.value() ^ 0x478fad1a)));
        }
    }

    public int getVersion() {
        return version;
    }

    public int getLevel() {
        return level;
    }

    public String getId() {
        return id;
    }

    public boolean isValid() {
        // Reference equality with INVALID, not a field check.
        return this != INVALID;
    }
}
