package de.renbeto.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

/**
 * The start date picker of the booking screen, inflated from booking_view_controller.
 */
public class CustomDatePicker extends DatePicker {

	public CustomDatePicker(Context context) {
		super(context);
	}

	public CustomDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
