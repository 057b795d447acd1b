/*
 * Stand-in for the app's update server, https://updates.example, which can't be had here. It serves
 * the files of a folder over HTTPS through okhttp's MockWebServer: GET /updates/<name> answers with
 * the file, anything else 404. The JVM's own settings point the app at it: this machine is the HTTPS
 * proxy (https.proxyHost/https.proxyPort), and the default SSL socket factory trusts its certificate.
 */
package lt.milaro.giran;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

final class UpdateServer extends Dispatcher implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final File folder;

    UpdateServer(File folder) throws IOException {
        this.folder = folder;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("updates.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return peek();
        String path = request.getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!"GET".equals(request.getMethod()) || !path.startsWith("/updates/") || !file.isFile())
            return new MockResponse().setResponseCode(404);
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException error) { return new MockResponse().setResponseCode(404); }
    }

    // MockWebServer asks peek() when to start TLS: after the answer to the proxy's CONNECT.
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
