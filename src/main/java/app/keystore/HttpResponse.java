package app.keystore;

public class HttpResponse {
    private final int statusCode;

    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public static boolean isSuccessCode(int code) {
        return code == 200 || code == 201 || code == 202 || code == 204;
    }

    public boolean hasBody() {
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
}
