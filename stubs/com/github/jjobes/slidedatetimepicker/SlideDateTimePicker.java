// Replacement for the SlideDateTimePicker library in this project: show() opens a support-v4 DialogFragment with
// a DatePicker and a TimePicker; OK reports the picked date and time through onDateTimeSet, Cancel or Back
// through onDateTimeCancel.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

	private final FragmentManager fragmentManager;
	private final SlideDateTimeListener listener;
	private final Date initialDate, minDate;

	private SlideDateTimePicker(Builder b) {
		fragmentManager = b.fragmentManager;
		listener = b.listener;
		initialDate = b.initialDate;
		minDate = b.minDate;
	}

	/**
	 * A null listener is passed on as it is, and the buttons and onCancel skip it, unlike the
	 * library, whose show() throws a NullPointerException when no listener was set.
	 */
	public void show() {
		PickerDialog dialog = new PickerDialog();
		dialog.listener = listener;
		dialog.initialDate = initialDate == null ? new Date() : initialDate;
		dialog.minDate = minDate;
		dialog.show(fragmentManager, "SlideDateTimePicker");
	}

	public static class Builder {
		private final FragmentManager fragmentManager;
		private SlideDateTimeListener listener;
		private Date initialDate, minDate;

		public Builder(FragmentManager fm) {
			fragmentManager = fm;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setInitialDate(Date date) {
			initialDate = date;
			return this;
		}

		public Builder setMinDate(Date date) {
			minDate = date;
			return this;
		}

		/** Colour of the original's tab indicator; this picker has no tabs. */
		public Builder setIndicatorColor(int color) {
			return this;
		}

		public SlideDateTimePicker build() {
			return new SlideDateTimePicker(this);
		}
	}

	public static class PickerDialog extends DialogFragment {
		SlideDateTimeListener listener;
		Date initialDate, minDate;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar cal = Calendar.getInstance();
			cal.setTime(initialDate == null ? new Date() : initialDate);
			final DatePicker datePicker = new DatePicker(getActivity());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
			if (minDate != null) datePicker.setMinDate(Math.min(minDate.getTime(), cal.getTimeInMillis()));
			final TimePicker timePicker = new TimePicker(getActivity());
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			LinearLayout box = new LinearLayout(getActivity());
			box.setOrientation(LinearLayout.VERTICAL);
			box.addView(datePicker);
			box.addView(timePicker);
			ScrollView scroll = new ScrollView(getActivity());
			scroll.addView(box);
			return new AlertDialog.Builder(getActivity()).setView(scroll)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
									timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
							cal.set(Calendar.MILLISECOND, 0);
							if (listener != null) listener.onDateTimeSet(cal.getTime()); // null once recreated
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) listener.onDateTimeCancel();
						}
					}).create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (listener != null) listener.onDateTimeCancel();
		}
	}
}
