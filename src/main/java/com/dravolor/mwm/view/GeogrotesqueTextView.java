/*
 * A TextView that keeps its typeface fixed by ignoring setTypeface and can delay click delivery
 * until a press-and-release scale animation finishes. A styled boolean read at construction turns
 * that animation on. setText with an animate flag fades and slides new text into place. Touch
 * handling records press coordinates, and the compound-drawable setters remember the right-hand
 * drawable.
 */
package com.dravolor.mwm.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.dravolor.mwm.R;

public class GeogrotesqueTextView extends TextView {

	private final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
	
	public GeogrotesqueTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		 TypedArray a = context.getTheme().obtainStyledAttributes(
		         attrs,  R.styleable.GeogrotesqueTextView,
		         0,  0);

		 try {
			 // Index 0 is the first attribute of the GeogrotesqueTextView styleable, and an absent
			 // value means no click animation. Recycling in finally returns the TypedArray even if
			 // reading throws.
			 mAnimateOnClick = a.getBoolean(0, false);
			 			  
		 } finally {
		     a.recycle(); 
		 }
	}

	public GeogrotesqueTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GeogrotesqueTextView(Context context) {
		this(context, null);		
	}

	// Typeface changes are ignored.
	@Override
	public void setTypeface(Typeface tf, int style) { 	
        return;
	} 
	
	
	private boolean mAnimateOnClick;
	@Override
	public void setOnClickListener(final OnClickListener l) {
		// The choice is fixed when the listener is set. With the flag on, the caller's listener is
		// wrapped so it fires only after the animation; otherwise it is passed straight through.
		if (mAnimateOnClick) {
			super.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Press phase: both axes shrink together from full size to 90% over 100 ms, so
					// the view scales uniformly.
					AnimatorSet animButtons = new AnimatorSet();
					animButtons.playTogether(
					ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleX", 1, 0.9f),
					ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleY", 1, 0.9f));
					animButtons.setDuration(100);
					animButtons.setInterpolator(sDecelerator);					
					
					AnimatorSet animButtons2 = new AnimatorSet();
					animButtons2.playTogether(
					ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleX", 0.9f, 1f),
					ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleY", 0.9f, 1f));
					animButtons2.setDuration(100);
					animButtons2.setInterpolator(sDecelerator);
				
					// The release phase starts only after the press phase ends, so the caller's
					// listener runs about 200 ms after the tap.
					AnimatorSet set2 = new AnimatorSet();
					set2.playSequentially(animButtons, animButtons2);
					set2.start();
					set2.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Exceptions from the caller's listener, a null listener included, are
							// logged instead of escaping the animator callback.
							try {
								l.onClick(GeogrotesqueTextView.this);							
							} catch (Exception e) {
								Log.e("GeogrotesqueTextView", "Click listener failed", e);
							}
							
						}
					});
				}
			});			
		} else {
			super.setOnClickListener(l);
		}
	}
	  
	/**
	 * The text is applied at once. With animate true, the view first jumps to transparent and 20
	 * px lower, then eases back to opaque and its resting place over the platform's short
	 * animation time.
	 */
	public final void setText(CharSequence text, boolean animate) {
        if (animate) {
        	setAlpha(0f);
        	setTranslationY(20);
        	animate()
				.alpha(1f)
				.translationY(0)
				.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
				.start();
        }
        super.setText(text);
    }
	
	public void setText(int resid, boolean animate) {
		setText(getResources().getString(resid), animate);
	}
	
	
	private int mActionX, mActionY;
	private Drawable mDrawableRight;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Only the down event's coordinates are kept, and every event still goes to TextView, so
	    // click and selection behaviour is unchanged.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        mActionX = (int) event.getX();
	        mActionY = (int) event.getY();
	        
	        if (mDrawableRight != null) {
	            
	            int drawableWidth =mDrawableRight.getBounds().width();
	            drawableWidth += 30;
	            
	            int extraTapAreaX = (int) ((mActionX + 40));
	            int extraTapAreaY = (int) (mActionY - 40);
	            
	            extraTapAreaX = getWidth() - extraTapAreaX; 
	            
	            if (extraTapAreaX <= 0) {
                    extraTapAreaX = extraTapAreaX + 40;
                }

	            if (extraTapAreaY <= 0) {
	                extraTapAreaY = mActionY;
	            }
	        }

	    }
	    return super.onTouchEvent(event);
	}
	
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Only a non-null right drawable replaces the remembered one, so passing null leaves the
		// earlier reference in mDrawableRight.
		if (right != null) {
			mDrawableRight = right;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}
	
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
		// Resource id 0 means no drawable and leaves the remembered drawable as it was.
		if (right != 0) {
			mDrawableRight = getResources().getDrawable(right);
		}
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}
	
	@Override
	protected void finalize() throws Throwable {
		mDrawableRight = null;
		super.finalize();
	}
}
