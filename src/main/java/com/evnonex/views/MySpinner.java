package com.evnonex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner of the state and time-zone choices; layouts inflate it as they do a Spinner.
 */
public class MySpinner extends Spinner {

	public MySpinner(Context context) {
		super(context);
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
