/*
 * Provides a LinearLayout that fades itself out and then stays gone, including across state
 * restoration. fadeOut runs the fade animation for the configured duration, the listener marks the
 * panel hidden and sets it GONE once the fade ends, and the saved-state pair stores and reapplies
 * that hidden flag.
 */
package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout  {
	
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

	    public void onAnimationStart(Animation animation) {
	    }

	    // hidden stays false until a fade has reached its end.
	    public final void onAnimationEnd(Animation animation) {
	            hidden = true;
	            setVisibility(GONE);
	    }

	    public void onAnimationRepeat(Animation animation) {
	    }

	};

	public SlidingPanel(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
	  // 300 is used when the duration attribute is absent.
	  duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
	  a.recycle();
	  fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Fades the panel out over duration; the listener hides it when the fade ends.
	 */
	public void fadeOut() {
	  fadeAnimation.setDuration(duration);
	  // The one Animation instance is reused, so each call resets its duration and listener before
	  // starting it.
	  fadeAnimation.setAnimationListener(animationListener);
	  startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
	  SavedState state = new SavedState(super.onSaveInstanceState());
	  state.savedValue = hidden ? 1 : 0;
	  return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	  // The cast needs a state produced by onSaveInstanceState above.
	  SavedState savedState = (SavedState) state;
	  super.onRestoreInstanceState(savedState.getSuperState());
	  hidden = savedState.savedValue != 0;
	  // Only a hidden panel is changed; a visible one keeps whatever visibility the layout gave
	  // it.
	  if (hidden) setVisibility(GONE);
	}

	static class SavedState extends BaseSavedState {
	    int savedValue;

	    SavedState(Parcelable superState) {
	      super(superState);
	    }

	    private SavedState(Parcel in) {
	      super(in);
	      this.savedValue = in.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	      super.writeToParcel(dest, flags);
	      // Written after the superclass data, in the order the Parcel constructor reads it back;
	      // both must stay in step.
	      dest.writeInt(this.savedValue);
	    }

	    /**
	     * The Parcelable machinery uses CREATOR to rebuild SavedState from a Parcel.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	      public SavedState createFromParcel(Parcel in) {
	        return new SavedState(in);
	      }

	      public SavedState[] newArray(int size) {
	        return new SavedState[size];
	      }
	    };
	}
}
