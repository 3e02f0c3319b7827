package app.keystore;

/** Builds the URL of an endpoint's resource on the direct-download server. */
public final class UrlFormatter {
    private UrlFormatter() {
    }

    public static String formatUrl(String directDownloadUrl, String seosId) {
        return directDownloadUrl.endsWith("/") ? directDownloadUrl + seosId : directDownloadUrl + "/" + seosId;
    }
}
