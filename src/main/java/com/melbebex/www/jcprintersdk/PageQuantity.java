/*
 * Tracks how many copies of one page are still to print. remain starts at quantity and counts down
 * until isFinished. Equality uses pageIndex and quantity.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PageQuantity {
    public final int pageIndex;
    public Object payload;
    public int quantity;

    public String label = null;
    public float scale;
    public int remain;

    public PageQuantity(int pageIndex, Object payload, int quantity) {
        this.pageIndex = pageIndex;
        this.payload = payload;
        this.quantity = quantity;
        this.remain = this.quantity;
    }

    /**
     * Pre-decrements then clamps, so a remain of 0 stays 0.
     */
    public void decrementRemain() { this.remain = Math.max(0, --this.remain); }
    public int getPageIndex() { return this.pageIndex; }
    public int getPrintedCount() { return this.quantity - this.remain; }
    public boolean isFinished() { return this.remain <= 0; }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof PageQuantity)) return false;
        PageQuantity entry = (PageQuantity) obj;
        // hashCode uses only pageIndex, which equal objects always share.
        return pageIndex == entry.pageIndex && quantity == entry.quantity;
    }

    @Override
    public int hashCode() { return pageIndex; }

    @NonNull
    @Override
    public String toString() {
        return "pageIndex: " + pageIndex + ","
                + "quantity: " + quantity + ","
                + "remain: " + remain;
    }

    public void setRemain(int printedCount) {
        // Not clamped: with quantity 5, a printed count of 2 gives 3, and 7 gives -2.
        remain = quantity - printedCount;
        com.activeandroid.PrintTaskHelper.appendAndLog(new StringBuilder("remain:"), remain, "s0", "setQuantityProgress");
    }
}
