/*
 * Immutable pair of an HTTP status code and body text. Success and error text are derived from
 * these two fields. The methods after the second group's comment return the same values under
 * other names.
 */
package app.keystore;

public class HttpResponse {
    private final int statusCode;

    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Only 200, 201, 202 and 204 count; 203 or 206, for example, return false.
     */
    public static boolean isSuccessCode(int code) {
        return code == 200 || code == 201 || code == 202 || code == 204;
    }

    public boolean hasBody() {
        // Both null and "" count as no body.
        return this.body != null && !this.body.isEmpty();
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getBody() {
        return this.body;
    }

    public boolean isSuccess() {
        return isSuccessCode(this.statusCode);
    }

    // Other names of the same reply parts used by the session runners.
    public int statusCode() {
        return this.statusCode;
    }

    public boolean isOk() {
        return isSuccess();
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public boolean hasNext() {
        return hasBody();
    }

    public boolean hasContent() {
        return hasBody();
    }

    public String nextToken() {
        return this.body;
    }

    public String readContent() {
        return this.body;
    }

    public String getStatusText() {
        return String.valueOf(this.statusCode);
    }

    /**
     * With a body, status 404 and body "missing" give "404 missing"; with no body, just "404".
     */
    public String getErrorMessage() {
        return hasBody() ? this.statusCode + " " + this.body : String.valueOf(this.statusCode);
    }
}
