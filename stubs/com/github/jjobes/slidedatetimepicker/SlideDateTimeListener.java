// Replacement for the SlideDateTimePicker library in this project: the picker's result callback.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
	public abstract void onDateTimeSet(Date date);

	public void onDateTimeCancel() {
	}
}
