/*
 * Lets a WebView share vertical drags with a nested scrolling parent. On each move, the parent is
 * offered the drag first, the WebView scrolls the rest, and whatever the page did not scroll goes
 * back to the parent. Every NestedScrollingChild call is forwarded to one
 * NestedScrollingChildHelper. The touch handler keeps lastY and nestedOffsetY between events, so a
 * gesture has to start with ACTION_DOWN, which resets the offset and starts the nested scroll; UP
 * or CANCEL stops it.
 */
package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling: vertical drags are offered to a nested scrolling
 * parent (such as a collapsing toolbar) before and after the page scrolls itself.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
    /**
     * Filled by each dispatch with how far the parent moved this view in the window; index 1 is
     * vertical.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Index 1 receives how much of dy the parent took in the pre-scroll.
     */
    private final int[] scrollConsumed = new int[2];
    private int lastY;
    /**
     * How far the parent has moved this view during the current gesture; every event copy is
     * shifted by it.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        // The helper dispatches nothing until enabled.
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset before the copy is shifted, so a new gesture starts unshifted.
            nestedOffsetY = 0;
        }
        final int y = (int) ev.getY();
        // The web view sees the event where it would be had the parent not moved it.
        final MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(0, nestedOffsetY);
        final boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger moving up gives a positive dy, for example lastY 300 and y 280 give 20.
                int dy = lastY - y;
                lastY = y;
                // The parent may consume part of the drag first.
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    // If the parent takes 15 of 20, dy becomes 5, and lastY and the event are
                    // corrected by the parent's move of this view.
                    dy -= scrollConsumed[1];
                    lastY -= scrollOffset[1];
                    event.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Taken before the WebView handles the event, so the difference is what the page
                // itself scrolled.
                final int oldScrollY = getScrollY();
                result = super.onTouchEvent(event);
                // What the page did not scroll goes back to the parent.
                final int scrolled = getScrollY() - oldScrollY;
                // The unscrolled remainder: with dy 5 and the page scrolling 3, the parent is
                // offered 2.
                if (dispatchNestedScroll(0, scrolled, 0, dy - scrolled, scrollOffset)) {
                    nestedOffsetY += scrollOffset[1];
                    lastY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            default:
                result = super.onTouchEvent(event);
        }
        // The copy from obtain is returned to the pool; ev itself was never changed.
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        // Returns false when no parent accepted startNestedScroll.
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
