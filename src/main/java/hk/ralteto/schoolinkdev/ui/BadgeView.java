package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A small rounded label over a target view (a count, a status or a fee). The target is wrapped in a
 * FrameLayout that takes its place and its layout params in the parent; the badge sits in that
 * frame at its position, a Gravity, right and centred vertically unless set otherwise. A new badge
 * is hidden until show().
 */
public class BadgeView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        background.setCornerRadius(dp(10));
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setPadding(dp(6), dp(1), dp(6), dp(1));
        setGravity(Gravity.CENTER);
        setSingleLine();
        // GONE, not INVISIBLE, so the hidden badge takes no room in its frame.
        setVisibility(GONE);

        // The target must already have a parent and layout params. The frame takes its index and
        // params, so siblings keep their order and the target's slot keeps its size.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeViewAt(index);
        FrameLayout frame = new FrameLayout(context);
        // A WRAP_CONTENT side stays wrapped. Any other side, fixed or MATCH_PARENT, fills the
        // frame, which now holds the original size.
        frame.addView(target, new FrameLayout.LayoutParams(
                params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? params.width : ViewGroup.LayoutParams.MATCH_PARENT,
                params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? params.height : ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        parent.addView(frame, index, params);
    }

    /**
     * A badge under the target's text, indented by leftPadding (a check box's button width, so it
     * lines up with the option's text); the target gets the room for it as bottom padding.
     */
    public static BadgeView attach(Context context, View target, int leftPadding) {
        BadgeView badge = new BadgeView(context, target);
        badge.setBadgePosition(Gravity.LEFT | Gravity.BOTTOM);
        ((FrameLayout.LayoutParams) badge.getLayoutParams()).leftMargin = leftPadding;
        // Measured now, before any layout, to know the height to reserve below the target's text.
        badge.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(),
                target.getPaddingBottom() + badge.getMeasuredHeight());
        return badge;
    }

    /**
     * Locale.US keeps a dot and two decimals on any device: 12.5 shows as "$12.50".
     */
    public void setPaymentAmount(float amount) {
        setText(String.format(Locale.US, "$%.2f", amount));
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
    }

    /** Where the badge sits over its target, as a Gravity. */
    public void setBadgePosition(int gravity) {
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity;
        requestLayout();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * The cast truncates: 1.5 dp at density 1.5 is 2.25 px and becomes 2.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
