/*
 * Spaces and draws divider lines between RecyclerView items laid out by a LinearLayoutManager,
 * using the theme's listDivider drawable. shouldDrawDivider decides per child: view holders
 * implementing Selectable decide for themselves, all others follow showDividers. getItemOffsets
 * reserves room for the divider and padding before each chosen item, plus end padding near the
 * ends of the list. onDraw then paints the drawable at the leading edge of each chosen child.
 */
package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    /**
     * Used for view holders that do not implement Selectable; false unless changed, so such items
     * get no divider.
     */
    private boolean showDividers;
    private boolean skipFirst;
    /**
     * Extra end padding for the first counted item and the last item; starts equal to
     * defaultPadding, and skipFirst moves the leading one from position 0 to 1.
     */
    private int padding;
    private int defaultPadding;
    
    public interface Selectable {
        boolean isDividerEnabled();
    }
    
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        
        this.orientation = orientation;
        
        skipFirst = true;
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        // get the view holder of this child
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        
        // if it's selectable, check if the divider is enabled on that item
        if (viewHolder instanceof Selectable)
            return ((Selectable)viewHolder).isDividerEnabled();
        else
            return showDividers;
    }
    
    @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        
        int leftInset = 0;
        int rightInset = 0;
        
        // leftInset and rightInset are the leading and trailing insets: top and bottom when
        // vertical. With skipFirst and 5 items, position 1 gets leading padding and position 4
        // trailing; with 2 items, position 1 matches the first branch and gets no trailing
        // padding.
        if (position == (skipFirst ? 1: 0))
            leftInset = padding;
        else if (position == count - 1)
            rightInset = padding;
        
        
        // Position 0 never gets divider space. Example, vertical, both paddings 16 px, a 1 px
        // divider, skipFirst true: position 1 gets a top inset of 16 + 16 + 1 = 33, and a middle
        // item gets 16 + 1 = 17.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            leftInset += defaultPadding;
            
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leftInset + divider.getIntrinsicHeight(), 0, rightInset);
            }
            else {
                outRect.set(leftInset + divider.getIntrinsicWidth(), 0, rightInset, 0);
            }
        }
        else {
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, leftInset, 0, rightInset);
            else
                outRect.set(leftInset, 0, rightInset, 0);
        }
    }
    
    @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            
            // Starts at the second attached child, so the first child on screen gets no line
            // drawn, whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding the translation, plus 0.5 before truncation, keeps the line with an
                    // item while it is animated.
                    final int offset = (int)(child.getTranslationY() + 0.5f);
                    final int top = child.getTop() - params.topMargin + offset;
                    divider.setBounds(left, top, right, top + height);
                    divider.draw(c);
                }
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            
            // Mirrors the vertical walk: the line sits at each chosen child's left edge less its
            // left margin and spans the parent's padded height.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams  params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int)(child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + offset;
                    divider.setBounds(left, top, left + width, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
