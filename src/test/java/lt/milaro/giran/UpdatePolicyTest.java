/*
 * Checks UpdatePolicy's rules directly, without the activity. It covers HTTPS and same-origin
 * checks including host case and port, a metadata JSON round trip plus rejection of a missing key,
 * and the exact six-hour boundary of shouldCheck.
 */
package lt.milaro.giran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePolicyTest {
    private static final String MANIFEST = "https://updates.example/updates/latest.json";
    /**
     * Matches UpdatePolicy's interval so that the boundary can be tested to the millisecond.
     */
    private static final long HOURS_6 = 6 * 60 * 60 * 1000L;

    @Test
    public void originsAreHttpsHostAndPort() throws Exception {
        // Plain http is refused even for the expected host.
        assertThrows(IOException.class, () -> UpdatePolicy.https("http://updates.example/updates/a.apk"));
        // An empty authority leaves the host null, which https() refuses.
        assertThrows(IOException.class, () -> UpdatePolicy.https("https:///updates/a.apk"));
        URI manifest = UpdatePolicy.https(MANIFEST);
        // Upper-case host and explicit default port still count as the manifest's origin.
        assertTrue(UpdatePolicy.sameOrigin(manifest, URI.create("https://UPDATES.example:443/a.apk")));
        assertFalse(UpdatePolicy.sameOrigin(manifest, URI.create("https://other.example/a.apk")));
        // Same host on port 8443 is a different origin.
        assertFalse(UpdatePolicy.sameOrigin(manifest, URI.create("https://updates.example:8443/a.apk")));
        // requireOrigin reports a foreign host with the message UNAPPROVED_ORIGIN.
        IOException refused = assertThrows(IOException.class,
                () -> metadata("https://other.example/updates/a.apk").requireOrigin(MANIFEST));
        assertEquals("UNAPPROVED_ORIGIN", refused.getMessage());
    }

    @Test
    public void metadataRoundTripsAndNeedsEveryKey() throws Exception {
        UpdatePolicy.Metadata read = UpdatePolicy.parseMetadata(
                UpdatePolicy.encodeMetadata(metadata("https://updates.example/updates/a.apk")));
        assertEquals(2, read.versionCode);
        assertEquals("2.0", read.versionName);
        assertEquals(1234, read.sizeBytes);
        assertEquals("https://updates.example/updates/a.apk", read.apkUrl);
        assertEquals("ab", read.sha256);
        // The JSON lacks only sha256, so the JSONException comes from that single missing key.
        assertThrows(JSONException.class, () -> UpdatePolicy.parseMetadata(
                "{\"versionCode\":2,\"versionName\":\"2.0\",\"sizeBytes\":1,\"apkUrl\":\"https://updates.example/a\"}"
                        .getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void checksAreSpacedBySixHours() {
        // One millisecond short of six hours is too soon, and exactly six hours is due.
        assertFalse(UpdatePolicy.shouldCheck(HOURS_6 - 1, 0));
        assertTrue(UpdatePolicy.shouldCheck(HOURS_6, 0));
    }

    private static UpdatePolicy.Metadata metadata(String apkUrl) {
        // These values only need to survive encoding and parsing, so sha256 need not be a real
        // digest.
        return new UpdatePolicy.Metadata(2, "2.0", 1234, apkUrl, "ab");
    }
}
