package com.dravolor.mwm.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class GeogrotesqueCheckedTextView extends CheckedTextView {

	/**
	 * Both shorter constructors chain here with the theme's checked-text-view style, so any shared setup
	 * belongs in this constructor.
	 */
	public GeogrotesqueCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public GeogrotesqueCheckedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.checkedTextViewStyle);
	}

	public GeogrotesqueCheckedTextView(Context context) {
		this(context, null);		
	}

	// Typeface changes are ignored.
	@Override
	public void setTypeface(Typeface tf, int style) {
		if (isInEditMode()) // if imported in IDE
            return;
	} 

}
