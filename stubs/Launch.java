/*
 * The start command's stand-in for Android: Robolectric starts MainActivity while UpdateServer serves
 * a folder of updates (-Dupdates, stubs/updates by default). It then acts as a user who accepts:
 * it prints each dialog and toast the app shows and presses each dialog's positive button, and
 * when nothing new has shown for a few seconds it closes the activity.
 * Run: mvn -q test -Dtest=Launch -Dupdates=<folder>
 */
package lt.milaro.giran;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        try (UpdateServer ignored = new UpdateServer(new File(System.getProperty("updates", "stubs/updates")))) {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            int dialogs = 0, toasts = 0;
            for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet;
                    Thread.sleep(20)) {
                shadowOf(getMainLooper()).idle();
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                if (shown.size() > dialogs) {
                    AlertDialog dialog = (AlertDialog) shown.get(dialogs++);
                    System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | "
                            + shadowOf(dialog).getMessage());
                    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positive != null && positive.getVisibility() == View.VISIBLE) positive.performClick();
                    quiet = System.currentTimeMillis() + 3000;
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                    quiet = System.currentTimeMillis() + 3000;
                }
            }
            app.destroy();
        }
    }
}
