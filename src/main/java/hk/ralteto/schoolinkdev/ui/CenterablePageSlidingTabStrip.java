package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tab strip that keeps the current tab in the middle of the strip, for pagers with many pages
 * (one tab per day).
 */
public class CenterablePageSlidingTabStrip extends PagerSlidingTabStrip {

    public CenterablePageSlidingTabStrip(Context context) {
        super(context);
    }

    public CenterablePageSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int scrollTarget(View tab, float offset) {
        // Moves the target by half the tab's width less half the strip's, which puts the tab's
        // centre at the strip's centre; scrollTo clamps it at either end.
        return super.scrollTarget(tab, offset) + tab.getWidth() / 2 - getWidth() / 2;
    }
}
