// Stand-in for com.kunzisoft.switchdatetime (not served): a date and time picker dialog on the platform's DatePicker and TimePicker.
package com.kunzisoft.switchdatetime;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The calendar and the clock share the dialog; a button above them switches between the two. */
public class SwitchDateTimeDialogFragment extends DialogFragment {

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    public interface OnButtonWithNeutralClickListener extends OnButtonClickListener {
        void onNeutralButtonClick(Date date);
    }

    private static final String LABEL = "label";
    private static final String POSITIVE = "positiveButton";
    private static final String NEGATIVE = "negativeButton";
    private static final String NEUTRAL = "neutralButton";
    private static final String LOCALE = "locale";

    private final Calendar dateTime = Calendar.getInstance();
    private boolean calendarFirst;
    private boolean is24Hours = true;
    private OnButtonClickListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public static SwitchDateTimeDialogFragment newInstance(String label, String positiveButton, String negativeButton, String neutralButton, String locale) {
        Bundle args = new Bundle();
        args.putString(LABEL, label);
        args.putString(POSITIVE, positiveButton);
        args.putString(NEGATIVE, negativeButton);
        args.putString(NEUTRAL, neutralButton);
        args.putString(LOCALE, locale);
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The dialog opens on the calendar rather than on the clock. */
    public void startAtCalendarView() {
        calendarFirst = true;
    }

    public void set24HoursMode(boolean is24Hours) {
        this.is24Hours = is24Hours;
    }

    public void setDefaultDateTime(Date date) {
        dateTime.setTime(date);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Locale locale = args.getString(LOCALE) != null ? new Locale(args.getString(LOCALE)) : Locale.getDefault();
        datePicker = new DatePicker(requireContext());
        datePicker.init(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH), null);
        timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(is24Hours);
        timePicker.setHour(dateTime.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(dateTime.get(Calendar.MINUTE));
        Button switchButton = new Button(requireContext());
        switchButton.setOnClickListener(v -> showCalendar(switchButton, timePicker.getVisibility() == View.VISIBLE, locale));
        showCalendar(switchButton, calendarFirst, locale);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(switchButton);
        layout.addView(datePicker);
        layout.addView(timePicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(LABEL))
                .setView(layout)
                .setPositiveButton(args.getString(POSITIVE), (dialog, which) -> {
                    if (listener != null) listener.onPositiveButtonClick(pickedDate());
                })
                .setNegativeButton(args.getString(NEGATIVE), (dialog, which) -> {
                    if (listener != null) listener.onNegativeButtonClick(pickedDate());
                });
        if (args.getString(NEUTRAL) != null) {
            builder.setNeutralButton(args.getString(NEUTRAL), (dialog, which) -> {
                if (listener instanceof OnButtonWithNeutralClickListener) ((OnButtonWithNeutralClickListener) listener).onNeutralButtonClick(pickedDate());
            });
        }
        return builder.create();
    }

    /** Shows the calendar or the clock; the switch names the other one's current value. */
    private void showCalendar(Button switchButton, boolean calendar, Locale locale) {
        datePicker.setVisibility(calendar ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(calendar ? View.GONE : View.VISIBLE);
        DateFormat format = calendar ? DateFormat.getTimeInstance(DateFormat.SHORT, locale) : DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        switchButton.setText(format.format(pickedDate()));
    }

    private Date pickedDate() {
        dateTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute(), 0);
        dateTime.set(Calendar.MILLISECOND, 0);
        return dateTime.getTime();
    }
}
