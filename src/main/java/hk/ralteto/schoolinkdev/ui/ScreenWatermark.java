package hk.ralteto.schoolinkdev.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One band of watermark text laid over the whole activity window, which passes every touch
 * through. The fields are set before show(); the band sits at positionRatio of the screen height
 * from the edge that gravity names, turned by rotation degrees. Whoever shows it removes textView
 * from viewManager again.
 */
public class ScreenWatermark {

    public TextView textView;
    public WindowManager viewManager;
    public int textColor;
    public float textSize = 22;
    public String text = "";
    public int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    public float rotation;

    private final Activity activity;
    private float positionRatio;

    public ScreenWatermark(Activity activity) {
        this.activity = activity;
        this.viewManager = activity.getWindowManager();
    }

    public void setPositionRatio(float positionRatio) {
        this.positionRatio = positionRatio;
    }

    public void show() {
        textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setSingleLine();
        textView.setRotation(rotation);

        // Not focusable or touchable, so all input reaches the activity beneath. NO_LIMITS lets
        // the rotated band run past the screen edges.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        // y counts from the gravity's edge: a ratio of 0.25 on a 2000 px tall screen sits 500 px
        // below the top with the default gravity.
        params.y = (int) (positionRatio * activity.getResources().getDisplayMetrics().heightPixels);
        // Each call adds a new view and replaces textView. The view must be removed before the
        // activity goes, or the window leaks.
        viewManager.addView(textView, params);
    }
}
