/*
 * Adds a state-dependent color tint to an ImageView. The tint comes from the tint attribute at
 * construction or from setImageTint, and is applied as a color filter picked for the current
 * drawable state; drawableStateChanged reapplies it when the list varies by state.
 */
package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initTint(context, attrs, defStyle);
	}
	
	private void applyTint() {
		if(this.tintList != null) {
			// Falls back to fully transparent when no state in the list matches.
			int color = this.tintList.getColorForState(this.getDrawableState(), 0x00000000);
			this.setColorFilter(color, this.tintMode);
		}
	}

	private void initTint(Context context, AttributeSet attrs, int defStyle) {
        try
		{
            if (context == null) return;

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

            // try a resource id first
            int tintListId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

            // A resource id is resolved through AppCompatResources, so color state list resources
            // work; otherwise the attribute is read directly.
            if (tintListId != 0)
                this.tintList = AppCompatResources.getColorStateList(context, tintListId);
            else
                this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);

            a.recycle();
			applyTint();
		} catch (Resources.NotFoundException e)
		{ }
	}
	
	public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		if(tintList != null) {
			int color = this.tintList.getColorForState(this.getDrawableState(), 0);
			super.setColorFilter(color, this.tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Example: with one color for pressed and another by default, pressing changes the
		// drawable state and applyTint swaps the filter color.
		if(this.tintList != null && this.tintList.isStateful()) {
			applyTint();
		}
	}
}
