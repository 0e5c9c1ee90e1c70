/*
 * Lets the user pick how long a setting stays active and saves the choice through the
 * UntilSettings singleton. onCreate loads the stored end date into untilCalendar, or sets noLimit,
 * and onViewCreated builds the six options and the adapter. Each list click recomputes
 * untilCalendar from the current time, writes the enabled flag and formatted date back, then calls
 * refresh to redraw the status text and the custom row. The custom row instead opens a date and
 * time dialog whose OK button does that write itself. refresh and showActiveText read options by
 * index, so the order built in onViewCreated must not change.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.invite.UntilSettings;
import com.belrito.android.log.AccessibilityHelper;
import com.smartucone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Settings fragment for choosing until when a setting stays active.
 */
public final class UntilFragment extends ListFragment {
	/**
	 * Null when the layout has no until_toolbar; onResume announces its title only when it is
	 * present.
	 */
	private Toolbar toolbar;
	private TextView activeText;
	/**
	 * One selectable row: the label is shown, checked drives the radio button, and featureId holds
	 * one of the option constants that onListItemClick switches on.
	 */
	static final class UntilOption {
		public UntilOption(String entryName, int featureId) {
			label = entryName;
			this.featureId = featureId;
		}
		
		private String label;
		private boolean checked = false;
		private int featureId;
		
		public String getLabel() {
			return label;
		}
		public void setLabel(String entryName) {
			label = entryName;
		}

		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean isEnabled) {
			this.checked = isEnabled;
		}
		public int getFeatureId() {
			return featureId;
		}
		
	}
	
	/**
	 * Holds the same list instance the fragment changes, so label and checked updates appear once
	 * notifyDataSetChanged is called.
	 */
	public static final class OptionAdapter extends BaseAdapter {
		private ArrayList<UntilOption> items;
		private LayoutInflater inflater;

		public OptionAdapter(Context context, ArrayList<UntilOption> entries) {
			items = entries;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view; the ViewHolder stored as the tag
			// lets recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.list_item_listpreference, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(com.google.android.gms.R.id.text);
				holder.radio = (RadioButton) convertView
						.findViewById(com.google.android.gms.R.id.radio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both values are rebound on every call because a recycled row may still show another
			// option's label and radio state.
			UntilOption entry = (UntilOption) items.get(position);
			holder.text.setText(entry.getLabel());
			holder.radio.setChecked(entry.isChecked());

			return convertView;
		}

		static final class ViewHolder {
			TextView text;
			RadioButton radio;
		}
	}
	
	public static String foreverLabel = "Forever";
	private ArrayList<UntilOption> options = new ArrayList<UntilOption>();
	private OptionAdapter adapter;
	
	/**
	 * These identifiers equal the list positions used in onViewCreated, which refresh and
	 * showActiveText rely on when they read options.get(5) and options.get(0).
	 */
	final int optionForever = 0;
	final int optionOneHour = 1;
	final int optionTwoHours = 2;
	final int optionFourHours = 3;
	final int optionOneDay = 4;
	final int optionCustom = 5;
	
	UntilSettings settings;
	/**
	 * End of the active period; while noLimit is true it only holds a placeholder time and is not
	 * saved.
	 */
	Calendar untilCalendar;
	/**
	 * When true, the setting has no end date and showActiveText shows the forever label instead of
	 * a date.
	 */
	private boolean noLimit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = UntilSettings.getInstance();
		// A stored date that fails to parse is handled like a disabled setting: the current time
		// plus noLimit.
		if (settings.isUntilEnabled()) {
			try {
				untilCalendar = UntilSettings.parseDate(settings.getUntilDate());
			} catch (ParseException e) {
				untilCalendar = Calendar.getInstance();
				noLimit = true;
			}
		} else {
			untilCalendar = Calendar.getInstance();
			noLimit = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.until_fragment_layout, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Cleared first because onViewCreated runs again whenever the view is recreated, and
		// appending would duplicate rows.
		options.clear();
		options.add(new UntilOption(getString(R.string.forever), optionForever));
		options.add(new UntilOption(getString(R.string.hour_1), optionOneHour));
		options.add(new UntilOption(getString(R.string.hours_2), optionTwoHours));
		options.add(new UntilOption(getString(R.string.hours_4), optionFourHours));
		options.add(new UntilOption(getString(R.string.day_1), optionOneDay));
		Calendar defaultCalendar = Calendar.getInstance();
		// The custom row first shows one month from now; the lenient Calendar turns December plus
		// one into January of the next year.
		defaultCalendar.set(Calendar.MONTH, defaultCalendar.get(Calendar.MONTH) + 1);
		options.add(new UntilOption(formatUntil(defaultCalendar, getActivity()), optionCustom));
				
		adapter = new OptionAdapter(getActivity(), options);
		setListAdapter(adapter);
		activeText = (TextView) view.findViewById(R.id.active_until);
		// activeText must be assigned before this call, since showActiveText writes to it.
		showActiveText(formatSelected());
		
        toolbar = (Toolbar) view.findViewById(R.id.until_toolbar);
		final Activity activity = getActivity();
        // Only an AppCompatActivity can take the toolbar as its support action bar, so other hosts
        // get no title or navigation handling.
        if (toolbar != null && activity instanceof android.support.v7.app.AppCompatActivity) {
			toolbar.setTitle(R.string.until);

			toolbar.collapseActionView();
			android.support.v7.app.AppCompatActivity compatActivity = (android.support.v7.app.AppCompatActivity) activity;
			compatActivity.setSupportActionBar(toolbar);

			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					// Navigation pops the parent fragment's child back stack, so this fragment
					// expects to be hosted as a child fragment.
					getParentFragment().getChildFragmentManager().popBackStack();
				}
			});
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the status line and the custom label from untilCalendar and noLimit before the
		// resume notice and the accessibility announcement.
		refresh();
		ClientCommonApplication.getInstance().getUiStateTracker().onResumed(this);

		if (toolbar != null)
			AccessibilityHelper.announceTitle(getActivity(), getView(), toolbar.getTitle());
	}

	@Override
	public void onStop() {
		// The application is told the UI stopped before super.onStop runs.
		ClientCommonApplication.getInstance().onUiStopped(this);
		super.onStop();
	}

	private String formatSelected() {
		return formatUntil(untilCalendar, getActivity());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int featureId = options.get(position).getFeatureId();	
		// Every preset restarts from the current time and becomes the only checked row; the custom
		// option leaves all state alone until its dialog is confirmed.
		if (featureId != optionCustom) {
			untilCalendar = Calendar.getInstance();
			for(UntilOption option : options) {
				option.setChecked(option.getFeatureId() == featureId);
			}
			adapter.notifyDataSetChanged();
			noLimit = false;
		}
		switch (featureId) {
		case optionForever:
			showActiveText("");
			noLimit = true;
			break;
		case optionOneHour:
			// Example: a click at 10:30 gives 11:30; the lenient Calendar carries an hour past 12
			// into the next half-day or the next day.
			untilCalendar.set(Calendar.HOUR, untilCalendar.get(Calendar.HOUR) + 1);		
			break;
		case optionTwoHours:
			untilCalendar.set(Calendar.HOUR, untilCalendar.get(Calendar.HOUR) + 2);
			break;
		case optionFourHours:
			untilCalendar.set(Calendar.HOUR, untilCalendar.get(Calendar.HOUR) + 4);
			break;
		case optionOneDay:
			// The lenient Calendar rolls past month end, so January 31 becomes February 1.
			untilCalendar.set(Calendar.DAY_OF_MONTH, untilCalendar.get(Calendar.DAY_OF_MONTH) + 1);
			break;
		case optionCustom:
			// The dialog edits this separate calendar, seeded one month ahead, so Cancel leaves
			// untilCalendar unchanged.
			final Calendar instance = Calendar.getInstance();
			instance.add(Calendar.MONTH, 1);
			CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(getActivity());
			// Without a host activity there is no inflater or window for the dialog, so the click
			// is dropped.
			if (getActivity() == null || isDetached()) {
				return;
			}
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View customView = layoutInflater.inflate(R.layout.time_and_date_picker_layout, null);
            builder.setCustomView(customView);
            builder.setTitle(getString(R.string.choose_date));
            builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming adopts the picker values, checks only the custom row and saves at
                    // once, because the return after show skips the shared save below.
                    untilCalendar = instance;
                    noLimit = false;
                    for (UntilOption option : options) {
                        option.setChecked(option.getFeatureId() == optionCustom);
                    }
                    settings.setUntilEnabled(true);
                    settings.setUntilDate(UntilSettings.formatDate(untilCalendar));
                    refresh();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final TimePicker.OnTimeChangedListener listener = new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Both picker listeners write straight into instance, so OK saves whatever the
                    // pickers last reported.
                    instance.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    instance.set(Calendar.MINUTE, minute);
                }
            };

            TimePicker timePicker = (TimePicker) customView.findViewById(R.id.timePicker);
            timePicker.setOnTimeChangedListener(listener);
            // setHour and setMinute exist from API 23; older releases use setCurrentHour and
            // setCurrentMinute.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                timePicker.setHour(instance.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(instance.get(Calendar.MINUTE));
            } else {
                timePicker.setCurrentHour(instance.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(instance.get(Calendar.MINUTE));
            }

            final DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // DatePicker months are zero-based like Calendar.MONTH, and this
                    // three-argument set keeps the hour and minute already chosen.
                    instance.set(year, monthOfYear, dayOfMonth);
                }
            };
            DatePicker datePicker = (DatePicker) customView.findViewById(R.id.datePicker);
            // init seeds the picker with the same one-month-ahead date and registers the listener
            // in one call.
            datePicker.init(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH), dateListener);

            CustomAlertDialog untilTimeDialog = builder.create();
            untilTimeDialog.show();

			// Returns here so that the dialog, not this click, decides whether anything is saved.
			return;
		}
		// Forever disables the setting and stores an empty date; any preset stores untilCalendar
		// as formatted by UntilSettings.formatDate.
		if (noLimit) {
			settings.setUntilEnabled(false);
			settings.setUntilDate("");
		} else {
			settings.setUntilEnabled(true);
			settings.setUntilDate(UntilSettings.formatDate(untilCalendar));
		}
		refresh();
	}

	final void refresh() {
		// adapter stays null until onViewCreated, so an earlier call does nothing.
		if (options == null || adapter == null) {
			return;
		}
		showActiveText(formatSelected());
		// Index 5 is the custom row; its label becomes the current selection's date, so after a
		// preset click it shows that preset's end time.
		options.get(5).setLabel(formatSelected());
		adapter.notifyDataSetChanged();
		
	}
	
	private void showActiveText(String date) {
		if (noLimit) {
			// Index 0 is the forever row, whose label supplies the text when there is no limit;
			// the date argument is ignored in that case.
			activeText.setText(getString(R.string.active) + " " + options.get(0).getLabel());
		} else {
			activeText.setText(getString(R.string.active_until) + " " + date);
		}
	}

	/**
	 * Example: a system pattern "dd-MM-yyyy" on a 24-hour device becomes "dd/MM/yyyy HH:mm"; a
	 * null calendar yields an empty string.
	 */
	public static String formatUntil(Calendar calendar, Context context) {
		if (calendar == null) {
			return "";
		}

		// Reads the device's date format setting; when it is empty, the pattern falls back to
		// month/day/year.
		String pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (TextUtils.isEmpty(pattern)) {
			pattern = "MM/dd/yyyy " + timeFormat(context);
		} else {
			pattern = pattern.replace("-", "/");
			pattern += " " + timeFormat(context);
		}
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(calendar.getTime());
	}

    private static String timeFormat(Context context) {
        final boolean is24hour = DateFormat.is24HourFormat(context);
        // Follows the device's 24-hour preference: "HH:mm" prints 14:05, while "hh:mm a" prints
        // 02:05 PM.
        return(is24hour ? "HH:mm" : "hh:mm a");
    }
}
