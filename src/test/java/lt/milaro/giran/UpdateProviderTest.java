/*
 * Exercises UpdateProvider through the ContentResolver. getType must name the APK MIME type, and
 * opening APK_URI must fail with FileNotFoundException even when a size- and hash-matching pair is
 * stored.
 */
package lt.milaro.giran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    @Test
    public void refusesCachedPairAtSignerPin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // The type is checked before any file exists, because getType depends only on the URI.
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateProvider.APK_URI));
        // The pair matches in size and hash, so only the signer pin refuses it.
        MainActivityTest.storeCachedPair(context);
        // The provider folds the rejection into FileNotFoundException, which openInputStream
        // passes on to the caller.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(UpdateProvider.APK_URI));
    }
}
