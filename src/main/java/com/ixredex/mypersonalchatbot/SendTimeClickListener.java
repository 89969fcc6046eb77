package com.ixredex.mypersonalchatbot;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Opens DateTimePickerDialog at the button's time and writes the chosen time back to the button
 * in the fragment's dateFormat.
 */
class SendTimeClickListener implements View.OnClickListener {
    final ScheduledMessagesFragment fragment;
    final Button button;

    SendTimeClickListener(ScheduledMessagesFragment fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(fragment.dateFormat.parse(button.getText().toString()));
        } catch (ParseException ignored) {}
        new DateTimePickerDialog(fragment.getActivity(), new DateTimePickerDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(Dialog dialog, Calendar calendar, Date date, int year, String monthName, String shortMonthName, int month, int day, String dayName, String shortDayName, int hour24, int hour12, int min, int sec, String AM_PM) {
                button.setText(fragment.dateFormat.format(date));
            }

            @Override
            public void onCancel() {
            }
        }).setCalendar(calendar).show();
    }
}
