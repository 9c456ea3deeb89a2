/*
 * When the dialog is canceled, calls finish() on the wrapped CaptureManager's a field; the dialog
 * argument is ignored and the manager is fixed at construction.
 */
package capture;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.CaptureManager;

/**
 * Handler for a finish on cancel for a CaptureManager
 */
public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
  public final CaptureManager manager;

  public FinishOnCancelListener(CaptureManager captureManager) {
    manager = captureManager;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    manager.a.finish();
  }
}
