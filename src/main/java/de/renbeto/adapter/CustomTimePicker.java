package de.renbeto.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * The start and end time pickers of the booking screen, inflated from booking_view_controller.
 */
public class CustomTimePicker extends TimePicker {

	public CustomTimePicker(Context context) {
		super(context);
	}

	public CustomTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
