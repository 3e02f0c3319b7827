/*
 * Immutable key record of id, value and certificate method, compared by value so it can serve as a
 * map key or set member.
 */
package app.keystore;

public class KeyInfo2 {
    private final String keyId;

    private final String keyValue;

    private final CertificateStore.HttpMethod certificate;

    public KeyInfo2(String keyId, String keyValue, CertificateStore.HttpMethod certificate) {
        this.keyId = keyId;
        this.keyValue = keyValue;
        this.certificate = certificate;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && KeyInfo2.class == o.getClass()) {
            KeyInfo2 that = (KeyInfo2) o;
            // Null-safe keyId comparison: two null ids match, one null and one non-null do not.
            if(this.keyId != null ? !this.keyId.equals(that.keyId) : that.keyId != null) {
                return false;
            } else if(this.certificate != that.certificate) {
                return false;
            } else {
                // Null-safe comparison of keyValue, checked last.
                return this.keyValue != null ? this.keyValue.equals(that.keyValue) : that.keyValue == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same three fields equals uses, with 0 for any null; a null keyId starts the
        // result at 0.
        int result = this.keyId != null ? this.keyId.hashCode():0;
        // Each step multiplies the running result by 31 before adding the next field's hash.
        result = 31 * result + (this.keyValue != null ? this.keyValue.hashCode():0);
        result = 31 * result + (this.certificate != null ? this.certificate.hashCode():0);
        return result;
    }

    public String getKeyId() {
        return this.keyId;
    }

    public String getKeyValue() {
        return this.keyValue;
    }

    public CertificateStore.HttpMethod getCertificate() {
        return this.certificate;
    }
}
