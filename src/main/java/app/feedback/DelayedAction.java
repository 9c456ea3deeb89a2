/*
 * Captures a target, a boolean and a kind code, and when run hands the boolean to one call chosen
 * by kind: kind 0 casts the target to AmbientLightManager, kind 1 to CameraInstance, and any other
 * kind to View for ViewUtils.a.
 */
package app.feedback;

import android.view.View;

import com.google.android.material.internal.ViewUtils;
import com.google.zxing.client.android.AmbientLightManager;
import com.journeyapps.barcodescanner.camera.CameraInstance;

/**
 * Runnable that passes a flag to one of several targets, chosen by kind.
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final boolean enabled;
    public final Object target;

    public DelayedAction(final Object target, final boolean enabled, final int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // A target whose type does not match its kind throws ClassCastException only when run
        // executes, not at construction.
        switch (kind) {
            case 0:
                ((AmbientLightManager) target).a.e(enabled);
                break;
            case 1:
                ((CameraInstance) target).c.e(enabled);
                break;
            default:
                ViewUtils.a((View) target, enabled);
                break;
        }
    }
}
