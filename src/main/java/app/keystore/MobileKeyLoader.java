package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the mobile keys on the secure element: the key directory object of the admin session holds one OID data
 * object (tag 06) per key, the key's application (ADF) id, each followed by the key's label (tag 50).
 */
public class MobileKeyLoader {
    public static final SeosTag KEY_DIRECTORY_TAG = new SeosTag(0xFF05);

    private final SeosSeConnection connection;

    public MobileKeyLoader(SeosSeConnection connection) {
        this.connection = connection;
    }

    /** Adds the key of the OID; its label is the label object (tag 50) that follows the OID, else the OID in hex. */
    private static void addKey(List<MobileKey> keys, byte[] oid, String label) {
        if (oid != null) {
            String id = HexUtils.toHex(oid);
            keys.add(new MobileKey(new MobileKey.Identifier(new Oid(oid), id), true, id, label != null ? label : id, null, null,
                    null, null, null, null, null));
        }
    }

    public List<MobileKey> loadKeys() {
        List<MobileKey> keys = new ArrayList<>();
        Session session;
        try {
            session = connection.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
        } catch (SessionException e) {
            throw new IllegalStateException("Could not open the admin session", e);
        }
        try {
            CommandResult<SeosObject> result = session.execute(Commands.getSeosObject(KEY_DIRECTORY_TAG));
            if (!result.hasResponseData()) {
                return keys;
            }
            byte[] data = result.responseData().seosData();
            int i = 0;
            byte[] oid = null;
            String label = null;
            while (i + 2 <= data.length) {
                int tag = data[i] & 0xFF;
                int length = data[i + 1] & 0xFF;
                byte[] value = Arrays.copyOfRange(data, i + 2, Math.min(data.length, i + 2 + length));
                if (tag == 0x06) {
                    addKey(keys, oid, label);
                    oid = value;
                    label = null;
                } else if (tag == 0x50) {
                    label = new String(value, StandardCharsets.UTF_8);
                }
                i += 2 + length;
            }
            addKey(keys, oid, label);
            return keys;
        } finally {
            session.close();
        }
    }
}
