/*
 * Robolectric tests of the app's custom views: the pager's hand-off of horizontal drags to a web
 * view, an image view that tints from a colour state list, a panel that fades out and keeps its
 * hidden state, a text view that holds focus, a divider decoration for lists, and the Glide
 * configuration. Small nested helpers (Page, Divider, Row) give fixed sizes or record calls so
 * that results can be worked out exactly. Views that need a window are attached to the per-test
 * activity before they are exercised.
 */
package net.mivorio.dev459376.app647429;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A web view whose horizontal scroll range, extent and offset the test sets. */
    static class Page extends ExtendedWebView {
        /**
         * Fixed values handed to the three scroll computations below, so the pager sees a known
         * scroll position.
         */
        final int range, extent, offset;

        Page(Context context, int range, int extent, int offset) {
            super(context);
            this.range = range;
            this.extent = extent;
            this.offset = offset;
        }

        @Override protected int computeHorizontalScrollRange() { return range; }
        @Override protected int computeHorizontalScrollExtent() { return extent; }
        @Override protected int computeHorizontalScrollOffset() { return offset; }
    }

    @Test
    public void pagerLeavesDragToWebViewThatCanScrollThatWay() {
        WebViewPager pager = new WebViewPager(activity, null);
        // A drag to the left (dx < 0) scrolls the content right; a drag to the right scrolls it left.
        assertTrue(pager.canScroll(new Page(activity, 900, 300, 200), true, -20, 5, 5));
        assertTrue(pager.canScroll(new Page(activity, 900, 300, 200), true, 20, 5, 5));
        assertFalse(pager.canScroll(new Page(activity, 900, 300, 600), true, -20, 5, 5));
        assertFalse(pager.canScroll(new Page(activity, 900, 300, 0), true, 20, 5, 5));
        assertFalse(pager.canScroll(new Page(activity, 300, 300, 0), true, -20, 5, 5));
        assertFalse(pager.canScroll(new Page(activity, 200, 300, 0), true, -20, 5, 5));
    }

    private static PorterDuffColorFilter tint(int color) {
        // The asserts compare filters with equals, which in PorterDuffColorFilter matches on
        // colour and mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void tintableImageViewFollowsItsColourStateList() {
        // AppCompat's abc_search_url_text: pressed and selected black, otherwise #7fa87f.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_search_url_text").build());
        assertEquals(tint(0xff7fa87f), view.getColorFilter());
        view.setPressed(true);
        assertEquals(tint(Color.BLACK), view.getColorFilter());
        view.setPressed(false);
        assertEquals(tint(0xff7fa87f), view.getColorFilter());
        view.setSelected(true);
        assertEquals(tint(Color.BLACK), view.getColorFilter());
        // A null tint list removes the filter entirely.
        view.setImageTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutThenHidesAndKeepsHiddenAcrossSaveAndRestore() {
        // No duration attribute, so the fade uses the 300 ms default checked below.
        SlidingPanel standard = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        standard.fadeOut();
        assertEquals(300, standard.getAnimation().getDuration());

        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "120").build());
        panel.setId(7);
        // Attached to the activity's window so the animation actually runs when the looper idles.
        activity.setContentView(panel);
        long start = SystemClock.uptimeMillis();
        panel.fadeOut();
        assertEquals(120, panel.getAnimation().getDuration());
        // The panel stays visible while the fade is still running.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Each animation frame moves the clock on; the panel is hidden once 120 ms have passed.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(SystemClock.uptimeMillis() - start >= 120);

        SparseArray<Parcelable> states = new SparseArray<>();
        // State is saved under the view id, which is why both panels are given id 7.
        panel.saveHierarchyState(states);
        Parcel parcel = Parcel.obtain();
        states.get(7).writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what writeToParcel wrote, checking
        // that the state survives a parcel round trip.
        parcel.setDataPosition(0);
        states.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(7);
        // A fresh panel with the same id takes the saved state and starts out hidden.
        restored.restoreHierarchyState(states);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void scrollingTextViewStaysFocusedWhenAnotherViewTakesFocus() {
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView text = new ScrollingTextView(activity);
        // Both views are focusable in touch mode so that requestFocus succeeds under Robolectric's
        // touch mode.
        text.setFocusableInTouchMode(true);
        Button other = new Button(activity);
        other.setFocusableInTouchMode(true);
        root.addView(text);
        root.addView(other);
        activity.setContentView(root);
        List<Boolean> heard = new ArrayList<>();
        text.setOnFocusChangeListener((v, hasFocus) -> heard.add(hasFocus));

        assertTrue(text.requestFocus());
        assertTrue(other.requestFocus());
        // Stands for the window losing focus after the button has taken focus.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
        // Only the first gain of focus was reported: neither the button taking focus nor the
        // window change produced a loss.
        assertEquals(List.of(true), heard);
    }

    /** Divider 3 px wide and 2 px high that records where it is drawn. */
    static class Divider extends ColorDrawable {
        /**
         * Each draw stores a copy of the bounds, because getBounds may return the drawable's own
         * Rect, which later setBounds calls would change.
         */
        final List<Rect> drawn = new ArrayList<>();
        @Override public int getIntrinsicWidth() { return 3; }
        @Override public int getIntrinsicHeight() { return 2; }
        @Override public void draw(Canvas canvas) { drawn.add(new Rect(getBounds())); }
    }

    /**
     * The decoration asks each row through isDividerEnabled whether it wants a divider.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean divider;
        Row(View view, boolean divider) { super(view); this.divider = divider; }
        @Override public boolean isDividerEnabled() { return divider; }
    }

    @Test
    public void dividerDecorationSpacesAndDrawsSelectedRowsBothWays() throws Exception {
        // The padding in pixels, which the expected offsets below are built from.
        int p = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            RecyclerView list = new RecyclerView(activity);
            LinearLayoutManager layout = new LinearLayoutManager(activity, orientation, false);
            list.setLayoutManager(layout);
            list.setAdapter(new RecyclerView.Adapter<Row>() {
                @Override public Row onCreateViewHolder(ViewGroup parent, int type) {
                    // View type 1 enables the divider; position 2 alone gets type 0 and has it
                    // disabled.
                    return new Row(new View(activity), type == 1);
                }
                @Override public void onBindViewHolder(Row row, int position) {
                    // Each row is 50 px along the scroll axis and fills the list across it.
                    row.itemView.setLayoutParams(vertical ? new RecyclerView.LayoutParams(-1, 50)
                            : new RecyclerView.LayoutParams(50, -1));
                }
                @Override public int getItemViewType(int position) { return position == 2 ? 0 : 1; }
                @Override public int getItemCount() { return 4; }
            });
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            Divider divider = new Divider();
            // Reflection puts the test drawable into the private divider field, so its size (3 by
            // 2) and its draw calls are known.
            Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            field.setAccessible(true);
            field.set(decoration, divider);
            list.addItemDecoration(decoration);
            // A 400 by 400 list holds all four 50 px rows, so every child exists for the checks.
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 400);

            // The divider's thickness along the axis: its height of 2 in a vertical list, its
            // width of 3 in a horizontal one.
            int size = vertical ? 2 : 3;
            // Leading and trailing offsets by position; 0 never has a divider, 2 has it disabled.
            int[][] expected = {{0, 0}, {p + p + size, 0}, {0, 0}, {p + size, p}};
            for (int i = 0; i < 4; i++) {
                View child = list.getChildAt(i);
                assertEquals(expected[i][0], vertical ? layout.getTopDecorationHeight(child)
                        : layout.getLeftDecorationWidth(child));
                assertEquals(expected[i][1], vertical ? layout.getBottomDecorationHeight(child)
                        : layout.getRightDecorationWidth(child));
            }

            // Called directly with a plain Canvas; the Divider records the bounds it is drawn at.
            decoration.onDraw(new Canvas(), list, new RecyclerView.State());
            // Only rows 1 and 3 are drawn, one divider each.
            assertEquals(2, divider.drawn.size());
            for (int i = 0; i < 2; i++) {
                View child = list.getChildAt(i == 0 ? 1 : 3);
                Rect r = divider.drawn.get(i);
                // Each divider lies at its row's leading edge, spans the full 400 px across the
                // list and is 2 or 3 px thick.
                assertEquals(vertical ? new Rect(0, child.getTop(), 400, child.getTop() + 2)
                        : new Rect(child.getLeft(), 0, child.getLeft() + 3, 400), r);
            }
        }
    }

    @Test
    public void glideAppliesTheManifestModuleAndDecodesArgb8888() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ManifestParser reads the Glide modules declared in the manifest; the first one must be
        // the app's configuration.
        assertTrue(new ManifestParser(app).parse().get(0) instanceof GlideConfiguration);
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        // Resetting Glide's private singleton makes the next Glide.get build a new instance, which
        // applies the module.
        tearDown.invoke(null);
        Glide glide = Glide.get(app);
        // The decode format is held in a private field, so it is read by reflection.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
