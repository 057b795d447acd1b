/*
 * Robolectric tests that start MainActivity while UpdateServer serves either stubs/updates or a
 * temporary folder built by folder(). They then watch the dialogs, toasts and files the updater
 * leaves. The updater's worker posts to the main looper from another thread, so every check goes
 * through await, which pumps the looper until a condition holds, or settle, which pumps it for a
 * fixed time. storeCachedPair is shared with UpdateProviderTest.
 */
package lt.milaro.giran;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resolved against the working directory. It must hold lineage-2.apk and latest.json, which
     * storeCachedPair copies.
     */
    static final File UPDATES = new File("stubs/updates");

    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void startRefusesCachedPairAtSignerPin() throws Exception {
        // Stored before setup so that the worker finds the pair as soon as it starts.
        storeCachedPair(RuntimeEnvironment.getApplication());
        try (UpdateServer ignored = new UpdateServer(UPDATES)) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The worker checks the cache before it fetches the manifest: a verified pair would
            // have shown "Atnaujinimas patikrintas" first.
            assertEquals("Lineage atnaujinimas", shadowOf((AlertDialog) awaitDialog()).getTitle());
        }
    }

    @Test
    public void foregroundOffersNewerVersionOncePerInterval() throws Exception {
        try (UpdateServer server = new UpdateServer(UPDATES)) {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog offer = (AlertDialog) awaitDialog();
            assertEquals("Versija 2.0. Atsisiųsti 1 MB ir patikrinti paketą?", shadowOf(offer).getMessage());
            // The count is taken after the first check completes. Pausing and resuming within the
            // six-hour interval must then add no request.
            int requests = server.requestCount();
            app.pause().resume();
            settle();
            assertEquals(requests, server.requestCount());
        }
    }

    @Test
    public void versionNotAboveInstalledShowsNothing() throws Exception {
        // Serves versionCode 1, which this test expects to produce no offer.
        try (UpdateServer server = new UpdateServer(folder(1, new byte[1]))) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Waiting for at least two requests first ensures that an absent dialog does not just
            // mean the worker has not run yet.
            await(() -> server.requestCount() >= 2);
            settle();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void downloadFailsAtSignerPinAndLeavesNoFile() throws Exception {
        try (UpdateServer ignored = new UpdateServer(UPDATES)) {
            Robolectric.buildActivity(MainActivity.class).setup();
            startDownload();
            await(() -> ShadowToast.shownToastCount() > 0);
            assertEquals("Atnaujinimo atsisiųsti arba patikrinti nepavyko.", ShadowToast.getTextOfLatestToast());
            // A failed download must leave the update directory empty, without a partial APK.
            assertEquals(0, NativeUpdater.updateDirectory(RuntimeEnvironment.getApplication()).list().length);
        }
    }

    @Test
    public void cancelledDownloadShowsNothing() throws Exception {
        // A 20,000,000-byte APK keeps the download running long enough to cancel it midway.
        try (UpdateServer ignored = new UpdateServer(folder(2, new byte[20_000_000]))) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Cancelling the progress dialog must stop the download without posting a failure
            // toast.
            startDownload().cancel();
            settle();
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void closeDuringDownloadDismissesProgressAndPostsNothing() throws Exception {
        try (UpdateServer ignored = new UpdateServer(folder(2, new byte[20_000_000]))) {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            ProgressDialog progress = startDownload();
            // Destroying the activity closes the updater while the large download is still in
            // flight.
            app.destroy();
            settle();
            assertFalse(progress.isShowing());
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    static void storeCachedPair(Context context) throws Exception {
        // assertTrue requires that the directory did not exist before this call.
        assertTrue(NativeUpdater.updateDirectory(context).mkdirs());
        Files.copy(new File(UPDATES, "lineage-2.apk").toPath(), NativeUpdater.cachedApk(context).toPath());
        Files.copy(new File(UPDATES, "latest.json").toPath(), NativeUpdater.metadataFile(context).toPath());
    }

    private File folder(long versionCode, byte[] apk) throws Exception {
        File folder = temporary.newFolder();
        Files.write(new File(folder, "lineage.apk").toPath(), apk);
        // BigInteger(1, …) reads the digest as positive, and %064x pads it back to 64 hex digits.
        // For example, a digest starting with byte 0x00 would otherwise print only 62 digits.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        // The apkUrl shares the manifest's host, so it passes requireOrigin, and UpdateServer
        // serves it by its last path segment, lineage.apk. Version 2 is named "2.0".
        Files.write(new File(folder, "latest.json").toPath(), UpdatePolicy.encodeMetadata(new UpdatePolicy.Metadata(
                versionCode, versionCode + ".0", apk.length, "https://updates.example/updates/lineage.apk", sha256)));
        return folder;
    }

    private static ProgressDialog startDownload() throws Exception {
        ((AlertDialog) awaitDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the offer's positive button must lead to a ProgressDialog, which this waits
        // for.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private static Dialog awaitDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    // The updater's worker posts to the paused main looper, which the test idles until the condition holds.
    private static void await(BooleanSupplier condition) throws Exception {
        // Fails the test if the condition has not held within 10 seconds. Each pass runs what the
        // worker posted, then sleeps 10 ms.
        for (long deadline = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
        }
    }

    // Gives the worker time to post anything it still would, and runs what it posted.
    private static void settle() throws Exception {
        // Fifty rounds of idling and 20 ms sleeps give about one second.
        for (int i = 0; i < 50; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(20); }
    }
}
