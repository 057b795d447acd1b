/*
 * Holds the updater's fixed rules, none of which touch Android state. URLs must be HTTPS with a
 * host. An APK URL must match the manifest URL in scheme, host and port. Checks are spaced at
 * least six hours apart. Update metadata is a JSON object with five required keys. Metadata
 * carries the parsed values, and its requireOrigin joins https and sameOrigin to refuse an APK
 * hosted anywhere other than the manifest's origin.
 */
package lt.milaro.giran;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

final class UpdatePolicy {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;

    private UpdatePolicy() {}

    static URI https(String url) throws Exception {
        URI uri = new URI(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
            throw new IOException("HTTPS_REQUIRED");
        return uri;
    }

    static boolean sameOrigin(URI a, URI b) {
        return a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b);
    }

    // No port given means the HTTPS default.
    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    static boolean shouldCheck(long now, long lastAttempt) {
        // A lastAttempt later than now gives a negative difference and so no check. At exactly
        // 21,600,000 ms apart the result is true.
        return now - lastAttempt >= CHECK_INTERVAL_MS;
    }

    static Metadata parseMetadata(byte[] body) throws Exception {
        // getLong and getString throw JSONException when a key is absent, so metadata missing any
        // of the five keys is rejected as a whole.
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        return new Metadata(json.getLong("versionCode"), json.getString("versionName"),
                json.getLong("sizeBytes"), json.getString("apkUrl"), json.getString("sha256"));
    }

    static byte[] encodeMetadata(Metadata metadata) throws Exception {
        // The key names must stay identical to those parseMetadata reads, or a round trip fails.
        return new JSONObject()
                .put("versionCode", metadata.versionCode)
                .put("versionName", metadata.versionName)
                .put("sizeBytes", metadata.sizeBytes)
                .put("apkUrl", metadata.apkUrl)
                .put("sha256", metadata.sha256)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    static final class Metadata {
        final long versionCode, sizeBytes;
        final String versionName, apkUrl, sha256;

        Metadata(long versionCode, String versionName, long sizeBytes, String apkUrl, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.sizeBytes = sizeBytes;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
        }

        void requireOrigin(String manifestUrl) throws Exception {
            // Only the manifest URL passes through https(). An http apkUrl is still refused,
            // because its scheme differs from the manifest's.
            if (!sameOrigin(https(manifestUrl), new URI(apkUrl))) throw new IOException("UNAPPROVED_ORIGIN");
        }
    }
}
