/*
 * Builds one TextView tab per page title of the pager inside the strip's only child, a
 * LinearLayout, and keeps three things in step with the pager: the title colours, the strip's
 * horizontal scroll and an underline drawn in onDraw. setViewPager must come before
 * notifyDataSetChanged, which reads pager without a null check. The page-change listener writes
 * currentPosition and currentOffset, and scrollToTab and onDraw both read them, so while the pager
 * is dragged the scroll and the underline move between the current tab and the next one.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page title of a ViewPager, in a horizontal scroll view: its only child
 * is the LinearLayout of tab TextViews. Tapping a tab opens its page; a line under the tabs follows
 * the pager as it scrolls, and the strip scrolls to keep the current tab in view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    /**
     * Index of the page the pager reports as scrolled from; together with currentOffset, the
     * fraction of the way towards the next page, it drives both scrolling and the underline.
     */
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A HorizontalScrollView is a ViewGroup, which skips onDraw by default; without this the
        // underline would never be painted.
        setWillNotDraw(false);
        indicatorPaint.setColor(Color.DKGRAY);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        // Recolours the current title so it matches the new underline colour.
        selectTab(currentPosition);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                // Runs on every scroll frame, so the strip's scroll and the underline follow the
                // finger rather than jumping at page change.
                scrollToTab();
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager adapter's titles. */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter the count is 0, so the strip ends up empty and the later getChildAt
        // calls return null.
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = dp(12);
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Weight 1 with WRAP_CONTENT and fillViewport shares any spare width among tabs when
            // they are narrower than the strip; otherwise each keeps its text width and the strip
            // scrolls.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        currentPosition = pager.getCurrentItem();
        // Offset goes back to 0 so the underline sits wholly under the current tab until the next
        // onPageScrolled.
        currentOffset = 0;
        selectTab(currentPosition);
        // Deferred through the message queue because the freshly added tabs have no left edge or
        // width until they are laid out; scrolling now would use zeros.
        post(new Runnable() {
            public void run() {
                scrollToTab();
            }
        });
    }

    /** The scroll position that shows the tab: its left edge, moved along as the pager scrolls. */
    protected int scrollTarget(View tab, float offset) {
        // Example: a tab at left 200 px, 100 px wide, with offset 0.5 gives 250, so the strip
        // scrolls half way into the next tab as the pager moves half a page.
        return tab.getLeft() + (int) (offset * tab.getWidth());
    }

    private void scrollToTab() {
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab != null) {
            // HorizontalScrollView clamps scrollTo to its scrollable range, so targets near the
            // end stop at the last position.
            scrollTo(scrollTarget(tab, currentOffset), 0);
        }
    }

    /** The current tab's title takes the indicator's colour, the others are grey. */
    private void selectTab(int position) {
        // The cast holds because notifyDataSetChanged adds only TextViews to the container.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? indicatorPaint.getColor() : Color.GRAY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // On the last tab there is no next child, so the underline stays under it; otherwise both
        // edges move towards the next tab, e.g. current 0..100, next 100..250, offset 0.4 gives
        // 40..160.
        if (next != null && currentOffset > 0) {
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        // A bar 3 dp tall along the bottom edge; tab coordinates are content coordinates, matching
        // the scrolled canvas.
        canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), indicatorPaint);
    }

    private int dp(float value) {
        // Converts density-independent pixels to pixels, truncating; at density 2, dp(12) is 24
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
