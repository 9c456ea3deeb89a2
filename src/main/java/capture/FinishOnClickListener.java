package capture;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.CaptureManager;

/**
 * Handler for a finish on a click for a CaptureManager
 */
public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final CaptureManager manager;

    public FinishOnClickListener(CaptureManager captureManager) {
        manager = captureManager;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Each button finishes the activity, whichever button index i is.
        manager.a.finish();
    }
}
