/*
 * Adds a horizontal-scroll check to the nested-scroll web view, computed only from the view's own
 * scroll offset, scroll range and visible extent.
 */
package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollHorizontallyCompat(int direction) {
        final int offset = this.computeHorizontalScrollOffset();
        final int range = this.computeHorizontalScrollRange() - this.computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // Range is the farthest reachable offset; with range 100, right scrolling is reported
            // only while offset is below 99.
            return offset < range - 1;
        }
    }

}
