/*
 * Runs a delayed step for a CaptureManager chosen by kind: kind 0 logs inactivity and calls finish
 * on manager.a, while any other kind sets a canceled result on manager.a whose SCAN intent carries
 * TIMEOUT set to true, then calls manager.a().
 */
package capture;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.journeyapps.barcodescanner.CaptureManager;

/**
 * Finishes the capture activity after inactivity, or returns a timeout result.
 */
public final class CaptureTimeoutTask implements Runnable {
    public final CaptureManager manager;
    /**
     * 0 selects the inactivity path; every other value selects the timeout result path.
     */
    public final int kind;

    public CaptureTimeoutTask(CaptureManager captureManager, int kind) {
        this.kind = kind;
        this.manager = captureManager;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Log.d("CaptureManager", "Finishing due to inactivity");
                manager.a.finish();
                return;
            default:
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("TIMEOUT", true);
                manager.a.setResult(Activity.RESULT_CANCELED, intent);
                manager.a();
                break;
        }
    }
}
