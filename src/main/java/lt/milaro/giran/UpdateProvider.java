/*
 * Serves a single file, the verified APK, read-only under one content URI. Any other URI or mode
 * fails with FileNotFoundException, and the write operations throw. openFile looks the file up
 * through NativeUpdater while holding NativeUpdater.FILE_LOCK. Any failure of that lookup or of
 * the open is reported as APK_REJECTED.
 */
package lt.milaro.giran;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class UpdateProvider extends ContentProvider {
    static final Uri APK_URI = Uri.parse("content://lt.milaro.giran.updates/verified.apk");

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r", so "rw" or "w" is refused before any file is touched.
        if (!APK_URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException("APK_UNAVAILABLE");
        // Holding FILE_LOCK keeps the pair from being replaced between the check and the open.
        synchronized (NativeUpdater.FILE_LOCK) {
            try {
                return ParcelFileDescriptor.open(NativeUpdater.verifiedApkForProvider(getContext()),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception error) { throw new FileNotFoundException("APK_REJECTED"); }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Other URIs get a null type, matching openFile, which refuses them.
        return APK_URI.equals(uri) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
