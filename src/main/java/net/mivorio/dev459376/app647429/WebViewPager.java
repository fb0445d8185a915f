/*
 * Keeps ViewPager from taking horizontal swipes that an ExtendedWebView child reports it can
 * scroll itself.
 */
package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {
	
	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		
        if (v instanceof ExtendedWebView) {
            // dx is negated because ViewPager passes a drag distance, opposite in sign to the
            // scroll direction.
            return ((ExtendedWebView) v).canScrollHorizontallyCompat(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
