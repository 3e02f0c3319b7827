package app.keystore;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes values big-endian to a stream, and measures text as it is sent (UTF-8). */
public class ByteStreamWriter extends DataOutputStream {
    public ByteStreamWriter(OutputStream out) {
        super(out);
    }

    public static int getEncodedLength(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
