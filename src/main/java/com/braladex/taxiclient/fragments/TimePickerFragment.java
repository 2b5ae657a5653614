/*
 * Lets the user pick an order time: a date from a spinner and an hour and minute from a 24-hour
 * picker, all kept in selectedTime. Both widgets write into selectedTime, and a time before now is
 * replaced by the current time rounded up to five minutes. refreshTime writes the value back into
 * the widgets under the updating flag, so their listeners ignore those changes made by code.
 * Confirming stores the time with the order's offset added and opens the order screen.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.ui.adapter.DateAdapter;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.CustomTimePicker;
import com.braladex.taxiclient.utils.DateFormats;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

import java.util.Calendar;

/**
 * selectedTime holds the picked time without the order's offset. earliestTime = selectedTime +
 * getTimezoneOffset(selectedTime), and onCreate subtracts the offset when reading it back.
 */
public class TimePickerFragment extends BaseContentFragment implements AdapterView.OnItemSelectedListener {

	@Override
	protected ContentConfig createConfig() {
		ContentConfig res = new ContentConfig();
		res.layoutId = LayoutRes.fragment_time;
		res.titleId = StringRes.title_time;
		res.showBack = true;
		return res;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Only the picked time is saved, and onCreate prefers it over every other source.
			outState.putLong("ReqAutoTime", selectedTime.getTimeInMillis());
		} catch (Exception ex) {
			// не ругаемся
			AppUtils.logDebug(ex.toString());
		}
	}

	CustomTimePicker timePicker;
	Spinner dateSpinner;
	TextView timeLabel, confirmButton;
	/**
	 * True while refreshTime sets the widgets, so their listeners don't read back a half-updated
	 * state.
	 */
	boolean updating;
	Calendar selectedTime;

	@Override
	protected void onContentInflated(View contentView) {
		super.onContentInflated(contentView);
		timeLabel = contentView.findViewById(ViewIds.selected_time_view);
		confirmButton = contentView.findViewById(ViewIds.button_ok);
		ThemeUtils.applyTintBackground(confirmButton);

		RelativeLayout container = contentView.findViewById(ViewIds.pickerContainer);
		dateSpinner = contentView.findViewById(ViewIds.datePicker);
		timePicker = contentView.findViewById(ViewIds.timePicker);

		// даты
		dateSpinner.setAdapter(new DateAdapter(getActivity(), TaxiApp.getSettings().maxHistoryItems));
		dateSpinner.setOnItemSelectedListener(this);

		// время
		timePicker.setIs24HourView(true);
		// onCreate has already set selectedTime, so the picker opens at that time.
		timePicker.setCurrentHour(selectedTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(selectedTime.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (updating)
					return;
				readTimePicker();
				scheduleTimeRefresh();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// выставляем время для подачи
				TaxiApp.session.getOrCreateSession().earliestTime = selectedTime.getTimeInMillis() + TaxiApp.session.getOrCreateSession().getTimezoneOffset(selectedTime.getTimeInMillis());
				Navigator.openOrder(true);
			}
		});
		refreshView();
	}

	void scheduleTimeRefresh() {
		// A time before now is replaced by now rounded up. The refresh is posted to the picker's
		// queue instead of running inside the current callback.
		Calendar now = Calendar.getInstance();
		if (now.compareTo(selectedTime) > 0) {
			selectedTime = roundToFiveMinutes(now);
			timePicker.post(new Runnable() {
				@Override
				public void run() {
					refreshTime();
				}
			});
		} else
			refreshTime();
	}

	void readTimePicker() {
		// Only the hour and minute change; the date of selectedTime stays.
		selectedTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		selectedTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
	}

	Calendar roundToFiveMinutes(Calendar c) {
		Calendar result = DateFormats.startOfDay(c);
		// Rounds the minute up to a multiple of five. Example: 14:52 gives 55, so 14:55. 14:57
		// gives 60, which is over 55, so 15:00. At 23:58 it gives 00:00 with the day of month plus
		// one.
		int currentMinute = (int) Math.ceil(c.get(Calendar.MINUTE) / 5.0) * 5;

		if (currentMinute > 55) {
			// в следующем часе
			result.set(Calendar.MINUTE, 0);
			if (c.get(Calendar.HOUR_OF_DAY) < 23) {
				result.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) + 1);
				result.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
			} else {
				// на следующем дне
				result.set(Calendar.HOUR_OF_DAY, 0);
				result.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
			}
		} else {
			result.set(Calendar.MINUTE, currentMinute);
			result.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
			result.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		}
		return result;
	}

	void refreshTime() {
		if (updating)
			return;
		try {
			updating = true;
			timePicker.setCurrentHour(selectedTime.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(selectedTime.get(Calendar.MINUTE));
			// The spinner position is taken as daysBetween(selectedTime).
			dateSpinner.setSelection(DateFormats.daysBetween(selectedTime));
			long curTime = selectedTime.getTimeInMillis();
			// The label shows the time with the offset added, the same value the confirm button
			// stores.
			timeLabel.setText("Время\n" + DateFormats.formatOrderTime(curTime + ((TaxiApp.session.getOrCreateSession().getTimezoneOffset(curTime))), TaxiApp.session.getOrCreateSession().getTimezoneMinutes()));
		} finally {
			updating = false;
		}
	}

	void refreshView() {
		refreshTime();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (updating)
			return;
		// The date chosen in the spinner replaces selectedTime, then the picker's hour and minute
		// are copied onto it.
		selectedTime = ((DateAdapter) parent.getAdapter()).getDate(position);
		readTimePicker();
		scheduleTimeRefresh();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTime = Calendar.getInstance();
		// Sources in order: saved state, then the session's earliestTime with the offset removed,
		// then the next whole hour. Each result is then rounded to five minutes. Example: at 14:20
		// with nothing stored the start is 15:00.
		if (savedInstanceState != null && savedInstanceState.containsKey("ReqAutoTime")) {
			selectedTime.setTimeInMillis(savedInstanceState.getLong("ReqAutoTime", 0));
		} else if (TaxiApp.session.getOrCreateSession().earliestTime != 0) {
			// уже выбранное время
			selectedTime.setTimeInMillis(TaxiApp.session.getOrCreateSession().earliestTime - TaxiApp.session.getOrCreateSession().getTimezoneOffset(TaxiApp.session.getOrCreateSession().earliestTime));
		} else {
			// ближайший час
			selectedTime.set(Calendar.MINUTE, 0);
			selectedTime.set(Calendar.SECOND, 0);
			selectedTime.set(Calendar.MILLISECOND, 0);
			selectedTime.add(Calendar.HOUR, 1);
		}
		selectedTime = roundToFiveMinutes(selectedTime);
	}
}
