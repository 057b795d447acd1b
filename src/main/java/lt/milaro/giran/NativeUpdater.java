/*
 * Finds, downloads, verifies and installs newer builds of this same package. A manifest fetched
 * over HTTPS is parsed by UpdatePolicy, and a strictly newer version is offered in a dialog. The
 * APK is then streamed to a temporary file, checked for size, SHA-256, package name, version and a
 * single pinned signer, and swapped into a private cache pair (verified.apk plus verified.json)
 * under FILE_LOCK. Network and file work runs on one worker thread, and results are posted back to
 * the main looper, where dialog state and the flags live. One dialog is shown at a time, and a
 * button's follow-up action waits in pendingForegroundAction until that dialog is dismissed.
 */
package lt.milaro.giran;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Worker tasks never change the dialog fields or flags directly; they hand results to runnables
 * sent through post, which run on the main looper.
 */
final class NativeUpdater {
    private static final String MANIFEST_URL = "https://updates.example/updates/latest.json";
    private static final String PACKAGE_NAME = "lt.milaro.giran";
    /**
     * Lowercase hex SHA-256 of a signing certificate's bytes; requireSigner compares it against
     * both the installed app and the downloaded archive.
     */
    private static final String SIGNER_SHA256 = "aa5ffd82528daa0154e17a03f94073dcba0c38c491bdffc933a33fc79bae9aad";
    /**
     * Caps on the bytes actually read: the manifest and the cached metadata at 4096 each, the APK
     * at 100,000,000 whatever size the manifest declares.
     */
    private static final int MAX_METADATA_BYTES = 4096, MAX_APK_BYTES = 100_000_000;
    /**
     * Whole-operation deadlines measured on elapsedRealtime, separate from the per-read socket
     * timeout set in open: 30 s for metadata and 10 minutes for the APK body.
     */
    private static final long READ_TIMEOUT_MS = 30_000, DOWNLOAD_TIMEOUT_MS = 600_000;
    /**
     * Guards the verified.apk/verified.json pair so that verification never sees a half-replaced
     * pair; it is package-visible, not private.
     */
    static final Object FILE_LOCK = new Object();

    private final MainActivity owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences preferences;
    /**
     * Written by the progress dialog's cancel listener and by close, and polled by the download
     * loop on the worker.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Most recently opened connection, volatile so the main thread can disconnect it and make a
     * blocked worker read fail.
     */
    private volatile HttpsURLConnection connection;
    private volatile boolean destroyed;
    private AlertDialog dialog;
    /**
     * available holds a newer manifest not yet offered; ready holds the metadata of a cached APK
     * that has passed verifyCandidate.
     */
    private UpdatePolicy.Metadata available, ready;
    private boolean checking, downloading, awaitingSettings, readyPrompted;
    /**
     * A single deferred action; queueing another replaces it.
     */
    private Runnable pendingForegroundAction;

    NativeUpdater(MainActivity owner) {
        this.owner = owner;
        preferences = owner.getSharedPreferences("native-updater", Context.MODE_PRIVATE);
        if (MANIFEST_URL.isEmpty()) return;
        // Re-validate the already cached package off the main thread so a corrupted
        // or outdated file is never offered for installation.
        worker.execute(() -> {
            // Any failure, such as no cache yet, a hash mismatch or a cached build no newer than
            // the installed one, is swallowed and leaves ready null.
            try {
                synchronized (FILE_LOCK) {
                    UpdatePolicy.Metadata cached = cachedMetadata(owner);
                    verifyCandidate(owner, cachedApk(owner), cached);
                    post(() -> { ready = cached; showPending(); });
                }
            } catch (Exception ignored) {}
        });
    }

    void onForeground() {
        // A queued action that runs here consumes this foreground event.
        if (destroyed || MANIFEST_URL.isEmpty() || runForegroundAction()) return;
        if (pendingForegroundAction != null) return;
        // Returning from the unknown-sources settings screen re-arms the ready prompt so the
        // install offer appears again.
        if (awaitingSettings) { awaitingSettings = false; readyPrompted = false; }
        showPending();
        long now = System.currentTimeMillis();
        // Nothing new starts while a check or download is running or an offer is pending;
        // otherwise UpdatePolicy.shouldCheck rate-limits against the stored last attempt.
        if (checking || downloading || ready != null || available != null
                || !UpdatePolicy.shouldCheck(now, preferences.getLong("last-attempt", 0))) return;
        // Stored before the request, so a failed check also counts toward the interval.
        preferences.edit().putLong("last-attempt", now).apply();
        checking = true;
        worker.execute(() -> {
            UpdatePolicy.Metadata result = null;
            try {
                UpdatePolicy.https(MANIFEST_URL);
                UpdatePolicy.Metadata manifest;
                HttpsURLConnection http = open(MANIFEST_URL, "application/json");
                try {
                    // getContentLength is -1 when the length is not declared, so this only rejects
                    // an oversized declaration; readBounded enforces the cap on the bytes actually
                    // read.
                    if (http.getContentLength() > MAX_METADATA_BYTES)
                        throw new IOException("METADATA_TOO_LARGE");
                    try (InputStream input = http.getInputStream()) {
                        manifest = parseMetadata(readBounded(input, MAX_METADATA_BYTES));
                    }
                } finally { http.disconnect(); connection = null; }
                manifest.requireOrigin(MANIFEST_URL);
                // Only a strictly higher version code becomes an offer; any exception leaves
                // result null.
                if (manifest.versionCode > ownVersion(owner)) result = manifest;
            } catch (Exception ignored) {}
            UpdatePolicy.Metadata finalResult = result;
            // checking is cleared even after a failure, so a later foreground event can retry.
            post(() -> { checking = false; available = finalResult; showPending(); });
        });
    }

    private void showPending() {
        if (destroyed || dialog != null || !owner.canShowUpdater()) return;
        // A verified package takes priority over a fresh offer, and is prompted once until
        // readyPrompted is reset.
        if (ready != null && !readyPrompted) { readyPrompted = true; showReady(); }
        else if (available != null) {
            UpdatePolicy.Metadata update = available;
            // Cleared before showing, so "Vėliau" drops the offer until a later check finds it
            // again.
            available = null;
            // Rounds up to whole megabytes: 1 byte gives 1, and 25,400,000 bytes gives (25,400,000
            // + 999,999) / 1,000,000 = 26.
            long megabytes = (update.sizeBytes + 999_999L) / 1_000_000L;
            showDialog(new AlertDialog.Builder(owner)
                    .setTitle("Lineage atnaujinimas")
                    .setMessage("Versija " + update.versionName + ". Atsisiųsti " + megabytes
                            + " MB ir patikrinti paketą?")
                    .setNegativeButton("Vėliau", null)
                    .setPositiveButton("Atsisiųsti", (ignored, choice) ->
                            queueForegroundAction(() -> download(update)))
                    .create());
        }
    }

    private void showDialog(AlertDialog newDialog) {
        if (destroyed || !owner.canShowUpdater()) return;
        // Storing the dialog blocks both showPending and runForegroundAction until it is
        // dismissed.
        dialog = newDialog;
        owner.setUpdaterDialogOpen(true);
        newDialog.setOnDismissListener(ignored -> {
            // Compared by identity, so a dismissal does not clear a newer dialog that has already
            // replaced this one.
            if (dialog == newDialog) dialog = null;
            if (!destroyed) {
                owner.setUpdaterDialogOpen(false);
                // After any dismissal, including the progress dialog's, a queued action gets its
                // chance to run.
                main.post(this::runForegroundAction);
            }
        });
        newDialog.show();
    }

    private void queueForegroundAction(Runnable action) {
        pendingForegroundAction = action;
        // The post covers the case where no dialog is open, so the dismiss listener would never
        // fire.
        main.post(this::runForegroundAction);
    }

    /**
     * Returns true only when an action actually ran.
     */
    private boolean runForegroundAction() {
        if (destroyed || dialog != null || !owner.canShowUpdater()
                || pendingForegroundAction == null) return false;
        Runnable action = pendingForegroundAction;
        // Cleared before running, so the action can queue another one.
        pendingForegroundAction = null;
        action.run();
        return true;
    }

    private void download(UpdatePolicy.Metadata update) {
        if (destroyed || downloading || !owner.canShowUpdater()) return;
        downloading = true;
        // Resets any cancellation left over from an earlier download.
        cancelled.set(false);
        ProgressDialog progress = new ProgressDialog(owner);
        progress.setTitle("Siunčiamas Lineage atnaujinimas");
        progress.setMessage("Paketas bus patikrintas prieš diegimą.");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(true);
        progress.setOnCancelListener(ignored -> {
            cancelled.set(true);
            // Disconnecting makes the worker's blocking read throw instead of waiting for the read
            // timeout.
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
        });
        showDialog(progress);

        worker.execute(() -> {
            File temporary = null;
            boolean complete = false;
            try {
                // The metadata's origin is checked again right before its URL is fetched.
                update.requireOrigin(MANIFEST_URL);
                File directory = updateDirectory(owner);
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("CACHE_UNAVAILABLE");
                // A random name keeps a partial file apart from verified.apk until it has passed
                // every check.
                temporary = new File(directory, UUID.randomUUID() + ".part");
                HttpsURLConnection http = open(update.apkUrl, "application/vnd.android.package-archive");
                try {
                    long length = http.getContentLengthLong();
                    // An undeclared length (-1) is allowed, but a declared one must match the
                    // manifest exactly.
                    if (length >= 0 && length != update.sizeBytes) throw new IOException("SIZE_MISMATCH");
                    long deadline = SystemClock.elapsedRealtime() + DOWNLOAD_TIMEOUT_MS;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long downloaded = 0;
                    try (InputStream input = http.getInputStream();
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[32_768];
                        for (int count; (count = input.read(buffer)) != -1;) {
                            // Checked only after each read returns, so a stalled read is bounded
                            // by the 15 s read timeout rather than by this check.
                            if (cancelled.get() || destroyed || SystemClock.elapsedRealtime() > deadline)
                                throw new IOException("DOWNLOAD_CANCELLED");
                            downloaded += count;
                            // Checked before the division below, so a declared size of zero fails
                            // on the first chunk instead of dividing by zero.
                            if (downloaded > update.sizeBytes || downloaded > MAX_APK_BYTES)
                                throw new IOException("APK_TOO_LARGE");
                            output.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                            // For example, 32,768,000 of 65,536,000 bytes gives 50.
                            int percent = (int) (downloaded * 100 / update.sizeBytes);
                            post(() -> progress.setProgress(percent));
                        }
                        // Flushed to disk before the file is hashed again and renamed.
                        output.getFD().sync();
                    }
                    if (downloaded != update.sizeBytes
                            || !hex(digest.digest()).equals(update.sha256))
                        throw new IOException("HASH_OR_SIZE_MISMATCH");
                } finally { http.disconnect(); connection = null; }
                // A cancel that arrives after the last read still discards the file.
                if (cancelled.get() || destroyed) throw new IOException("DOWNLOAD_CANCELLED");
                post(() -> progress.setMessage("Tikrinamas paketo vientisumas, versija ir parašas…"));
                // Signing and version checks run off the main thread; the verified
                // pair is then replaced under FILE_LOCK.
                verifyCandidate(owner, temporary, update);
                // Metadata is deleted first, so if the APK swap fails no stale verified.json is
                // left pointing at a missing or different file.
                synchronized (FILE_LOCK) {
                    File apk = cachedApk(owner), meta = metadataFile(owner);
                    if (meta.exists() && !meta.delete()) throw new IOException("CACHE_REPLACE_FAILED");
                    if (apk.exists() && !apk.delete()) throw new IOException("CACHE_REPLACE_FAILED");
                    if (!temporary.renameTo(apk)) throw new IOException("CACHE_REPLACE_FAILED");
                    // Metadata is written last, so its presence implies a completed swap.
                    writeMetadata(meta, update);
                }
                // Nulled so the finally block does not delete the file that now lives at
                // verified.apk.
                temporary = null;
                complete = true;
            } catch (Exception ignored) {
            } finally {
                if (temporary != null && temporary.exists()) temporary.delete();
            }
            boolean finished = complete;
            post(() -> {
                downloading = false;
                // Dismissed only if it is still the current dialog; its dismiss listener then
                // clears dialog and runs any queued action.
                if (dialog == progress) progress.dismiss();
                if (finished) {
                    ready = update;
                    readyPrompted = false;
                    showPending();
                } else if (!cancelled.get() && owner.canShowUpdater()) {
                    Toast.makeText(owner, "Atnaujinimo atsisiųsti arba patikrinti nepavyko.",
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void showReady() {
        showDialog(new AlertDialog.Builder(owner)
                .setTitle("Atnaujinimas patikrintas")
                .setMessage("Įdiegti Lineage " + ready.versionName
                        + "? Diegimą dar patvirtinsi Android lange.")
                .setNegativeButton("Vėliau", null)
                .setPositiveButton("Įdiegti", (ignored, choice) ->
                        queueForegroundAction(this::requestInstall))
                .create());
    }

    private void requestInstall() {
        if (destroyed || ready == null || !owner.canShowUpdater()) return;
        // Without the unknown-sources permission, the user is sent to settings first instead of to
        // the installer.
        if (!owner.getPackageManager().canRequestPackageInstalls()) {
            showDialog(new AlertDialog.Builder(owner)
                    .setTitle("Android leidimas")
                    .setMessage("Leisk šiai programai siūlyti diegti atnaujinimus. Android vis tiek prašys patvirtinti diegimą.")
                    .setNegativeButton("Atšaukti", null)
                    .setPositiveButton("Atverti nustatymus", (ignored, choice) -> {
                        // Marks the trip to settings for onForeground; it is reset if the settings
                        // screen cannot be opened.
                        awaitingSettings = true;
                        try {
                            owner.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + PACKAGE_NAME)));
                        } catch (Exception ignoredError) { awaitingSettings = false; }
                    })
                    .create());
            return;
        }
        // Re-verify the exact signed/versioned file immediately before handing it to
        // the Android package installer.  The APK stays in the private app cache and
        // is served through UpdateProvider.
        worker.execute(() -> {
            try {
                // Checks the exact cached file again under the lock just before the installer
                // receives it.
                synchronized (FILE_LOCK) { verifiedApkForProvider(owner); }
                post(() -> {
                    // If no dialog can be shown now, readyPrompted is reset so the offer comes
                    // back on a later showPending.
                    if (!owner.canShowUpdater()) { readyPrompted = false; return; }
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.setDataAndType(UpdateProvider.APK_URI,
                            "application/vnd.android.package-archive");
                    // The URI is also put in ClipData so that the read grant flag covers it.
                    install.setClipData(ClipData.newRawUri("Lineage update", UpdateProvider.APK_URI));
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    try { owner.startActivity(install); }
                    catch (Exception ignored) {
                        Toast.makeText(owner, "Android diegimo lango atverti nepavyko.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                post(() -> Toast.makeText(owner, "Paketas nepraėjo pakartotinės patikros.",
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    private HttpsURLConnection open(String url, String accept) throws Exception {
        // Both URLs go through UpdatePolicy.https, and the target must share the manifest's
        // origin, or no connection is made.
        if (!UpdatePolicy.sameOrigin(UpdatePolicy.https(MANIFEST_URL), UpdatePolicy.https(url)))
            throw new IOException("UNAPPROVED_ORIGIN");
        HttpsURLConnection http = (HttpsURLConnection) new URL(url).openConnection();
        // Published before connecting, so a cancel or close can abort the connect itself.
        connection = http;
        // With redirects off, a redirect comes back as a non-200 code and is rejected, so the
        // request cannot leave the origin.
        http.setInstanceFollowRedirects(false);
        http.setUseCaches(false);
        http.setConnectTimeout(10_000);
        http.setReadTimeout(15_000);
        http.setRequestProperty("Accept", accept);
        // Only uncompressed responses are accepted.
        http.setRequestProperty("Accept-Encoding", "identity");
        http.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (http.getResponseCode() != 200)
                throw new IOException("HTTP_REJECTED");
            String encoding = http.getContentEncoding();
            // A compressed response is refused even though the request asked for identity
            // encoding.
            if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                throw new IOException("ENCODING_REJECTED");
            return http;
        } catch (Exception error) { http.disconnect(); connection = null; throw error; }
    }

    /**
     * After close, results from the worker are dropped.
     */
    private void post(Runnable action) { if (!destroyed) main.post(action); }

    void close() {
        destroyed = true;
        // Both flags are set before disconnecting so a running download loop sees them.
        cancelled.set(true);
        HttpsURLConnection current = connection;
        if (current != null) current.disconnect();
        // Interrupts the worker and discards queued tasks.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        pendingForegroundAction = null;
        // The listener is detached first so that this dismissal does not post runForegroundAction.
        if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); dialog = null; }
    }

    static File updateDirectory(Context context) {
        // Kept under the app's private cache directory.
        return new File(context.getCacheDir(), "native-updates");
    }

    static File cachedApk(Context context) {
        return new File(updateDirectory(context), "verified.apk");
    }

    static File metadataFile(Context context) {
        return new File(updateDirectory(context), "verified.json");
    }

    /**
     * Throws on any failed check; callers in this file hold FILE_LOCK around it.
     */
    static File verifiedApkForProvider(Context context) throws Exception {
        UpdatePolicy.Metadata metadata = cachedMetadata(context);
        File apk = cachedApk(context);
        verifyCandidate(context, apk, metadata);
        return apk;
    }

    private static UpdatePolicy.Metadata cachedMetadata(Context context) throws Exception {
        try (FileInputStream input = new FileInputStream(metadataFile(context))) {
            return parseMetadata(readBounded(input, MAX_METADATA_BYTES));
        }
    }

    /**
     * Returns an empty array for an empty stream. The deadline is checked after each read returns.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        long deadline = SystemClock.elapsedRealtime() + READ_TIMEOUT_MS;
        for (int count; (count = input.read(buffer)) != -1;) {
            if (SystemClock.elapsedRealtime() > deadline)
                throw new IOException("METADATA_TIMEOUT");
            // Checked before writing: 3,584 bytes buffered plus a 1,024-byte chunk gives 4,608,
            // over 4,096, so it is rejected.
            if (output.size() + count > limit) throw new IOException("METADATA_TOO_LARGE");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static UpdatePolicy.Metadata parseMetadata(byte[] body) throws Exception {
        return UpdatePolicy.parseMetadata(body);
    }

    private static void writeMetadata(File destination, UpdatePolicy.Metadata metadata) throws Exception {
        byte[] body = UpdatePolicy.encodeMetadata(metadata);
        // Written to a fixed temporary name, synced, then renamed, so verified.json is never
        // partly written.
        File temporary = new File(destination.getParentFile(), "verified.json.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(body);
            output.getFD().sync();
        }
        if (!temporary.renameTo(destination)) throw new IOException("METADATA_STORE_FAILED");
    }

    @SuppressWarnings("deprecation")
    private static long version(PackageInfo info) {
        // From API 28, the long version code also includes the major version.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private static long ownVersion(Context context) throws Exception {
        return version(context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0));
    }

    @SuppressWarnings("deprecation")
    private static void requireSigner(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            // Exactly one signer is accepted; multiple signers or missing signing info are
            // rejected.
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners())
                throw new IOException("SIGNER_REJECTED");
            signatures = info.signingInfo.getApkContentsSigners();
        } else signatures = info.signatures;
        // Requires exactly one certificate whose SHA-256 equals the pinned value.
        if (signatures == null || signatures.length != 1 || !SIGNER_SHA256.equals(
                hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())))) {
            throw new IOException("SIGNER_REJECTED");
        }
    }

    private static void verifyCandidate(Context context, File file, UpdatePolicy.Metadata update)
            throws Exception {
        // Cheap origin, size and hash checks run before any package parsing.
        update.requireOrigin(MANIFEST_URL);
        // A length that differs from the manifest fails before any hashing.
        if (!file.isFile() || file.length() != update.sizeBytes) throw new IOException("SIZE_MISMATCH");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            for (int count; (count = input.read(buffer)) != -1;) {
                total += count;
                if (total > update.sizeBytes) throw new IOException("SIZE_MISMATCH");
                digest.update(buffer, 0, count);
            }
        }
        if (total != update.sizeBytes || !hex(digest.digest()).equals(update.sha256))
            throw new IOException("HASH_MISMATCH");

        PackageManager pm = context.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(PACKAGE_NAME, signingFlags());
        // The installed app must itself carry the pinned signer before the archive is even
        // considered.
        requireSigner(installed);
        // Returns null when the file cannot be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), signingFlags());
        if (archive == null || !PACKAGE_NAME.equals(archive.packageName)
                || version(archive) != update.versionCode
                || !update.versionName.equals(archive.versionName)
                || version(archive) <= version(installed)) {
            throw new IOException("APK_IDENTITY_OR_VERSION_REJECTED");
        }
        // The archive must carry the same single pinned signer as the installed app.
        requireSigner(archive);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // value & 255 maps a negative byte to 0–255, so -1 becomes "ff"; ROOT keeps the digits
        // ASCII in every locale.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }
}
