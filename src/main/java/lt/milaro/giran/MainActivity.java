/*
 * Hosts the updater for the activity's lifetime: it creates a NativeUpdater in onCreate, notifies
 * it on every resume and closes it in onDestroy. canShowUpdater reports whether dialogs may
 * appear, meaning the activity is resumed and not finishing.
 */
package lt.milaro.giran;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private NativeUpdater updater;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updater = new NativeUpdater(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before onForeground so that anything the updater checks during that call already
        // sees the activity as resumed.
        resumed = true;
        updater.onForeground();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so canShowUpdater is already false once pausing begins.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.close();
        super.onDestroy();
    }

    boolean canShowUpdater() {
        // isFinishing catches a finish() call made while the activity is still resumed.
        return resumed && !isFinishing();
    }

    void setUpdaterDialogOpen(boolean open) {
        // Nothing in this activity waits on the updater's dialogs.
    }
}
