package com.dravolor.mwm.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class GeogrotesqueCheckedTextView extends CheckedTextView {

	/**
	 * Both shorter constructors chain here with null attrs and defStyle 0, so any shared setup
	 * belongs in this constructor.
	 */
	public GeogrotesqueCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public GeogrotesqueCheckedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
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
