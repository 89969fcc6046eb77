/*
 * Modal dialog that lets the user pick a date and a time and hands the result to a listener.
 * Callers set options with the chained setters, then call show(), which seeds the hour and minute
 * from the calendar and wires the views. The date and time buttons flip a two-page ViewSwitcher.
 * Confirm writes the picked values into the shared calendar and calls onDateTimeSet with many
 * derived fields. Every dismissal runs reset(), so options must be set again before each show().
 */
package com.ixredex.mypersonalchatbot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerDialog implements View.OnClickListener {

    /**
     * Seeded from the calendar in show(), pushed into the time picker by initViews(), and
     * overwritten from the picker on confirm.
     */
    private int selectedHour;
    private int selectedMinute;
    private AppCompatButton dateButton;
    private AppCompatButton timeButton;
    private TimePicker timePicker;
    private DatePicker datePicker;
    private ViewSwitcher viewSwitcher;
    /**
     * Null until show() or setCalendar() supplies one, and set back to null on every dismissal.
     */
    private Calendar calendar = null;
    private Dialog dialog;
    private OnDateTimeSetListener listener = null;
    private boolean is24HourView = true;
    private boolean closeOnConfirm = true;

    /**
     * The layout is inflated here once, and the dismiss listener clears per-show state. This
     * covers both cancel and confirm, since both dismiss the dialog.
     */
    public DateTimePickerDialog(Context context, OnDateTimeSetListener listener) {
        this.listener = listener;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_datetime_picker);
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reset();
            }
        });
    }

    /**
     * The day is set to 1 before the month so a lenient Calendar cannot roll over. On the 31st,
     * setting February would otherwise resolve into March and print the wrong name.
     */
    private String getMonthName(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        SimpleDateFormat monthDate = new SimpleDateFormat("MMMM", Locale.getDefault());
        monthDate.setCalendar(calendar);
        return monthDate.format(calendar.getTime());
    }

    private String getShortMonthName(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        SimpleDateFormat monthDate = new SimpleDateFormat("MMM", Locale.getDefault());
        monthDate.setCalendar(calendar);
        return monthDate.format(calendar.getTime());
    }

    /**
     * Moves the current week's calendar to the given Calendar.DAY_OF_WEEK value and formats the
     * full weekday name in the default locale.
     */
    private String getDayName(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        SimpleDateFormat monthDate = new SimpleDateFormat("EEEE", Locale.getDefault());
        monthDate.setCalendar(calendar);
        return monthDate.format(calendar.getTime());
    }

    private String getShortDayName(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        SimpleDateFormat monthDate = new SimpleDateFormat("EE", Locale.getDefault());
        monthDate.setCalendar(calendar);
        return monthDate.format(calendar.getTime());
    }

    /**
     * AM_PM is 0 for AM and 1 for PM.
     */
    private String getAmPm(Calendar calendar) {
        return calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
    }

    /**
     * Maps 0 to 12 and 13 to 1, and leaves 12 as 12, so noon and midnight both show as 12.
     */
    private int to12Hour(int hour) {
        if (hour == 0) {
            hour = 12;
        } else if (hour > 12) {
            hour = hour - 12;
        }
        return hour;
    }

    /**
     * Must run after show() has set the calendar and selected hour and minute, because it reads
     * them to preset the pickers.
     */
    private void initViews() {
        dateButton = dialog.findViewById(R.id.dateButton);
        timeButton = dialog.findViewById(R.id.timeButton);
        View confirm = dialog.findViewById(R.id.confirm);
        View cancel = dialog.findViewById(R.id.cancel);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
        viewSwitcher = dialog.findViewById(R.id.viewSwitcher);
        datePicker = dialog.findViewById(R.id.datePicker);
        timePicker = dialog.findViewById(R.id.timePicker);
        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(selectedHour);
        timePicker.setCurrentMinute(selectedMinute);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Clicks the date button in code so the dialog always opens on the date page with the date
        // button disabled.
        dateButton.performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            // Nothing is read from the pickers when there is no listener, and the calendar is left
            // unchanged.
            case R.id.confirm:
                if (listener != null) {
                    int month = datePicker.getMonth();
                    int year = datePicker.getYear();
                    int day = datePicker.getDayOfMonth();
                    // On API 23 and up, getHour/getMinute replace the older
                    // getCurrentHour/getCurrentMinute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        selectedHour = timePicker.getHour();
                        selectedMinute = timePicker.getMinute();
                    }else{
                        selectedHour = timePicker.getCurrentHour();
                        selectedMinute = timePicker.getCurrentMinute();
                    }
                    // Seconds and milliseconds keep whatever the calendar already held. The object
                    // passed to setCalendar is changed in place, so the caller's Calendar sees the
                    // new value.
                    calendar.set(year, month, day, selectedHour, selectedMinute);
                    listener.onDateTimeSet(dialog, calendar, calendar.getTime(), calendar.get(Calendar.YEAR), getMonthName(calendar.get(Calendar.MONTH)), getShortMonthName(calendar.get(Calendar.MONTH)), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), getDayName(calendar.get(Calendar.DAY_OF_WEEK)), getShortDayName(calendar.get(Calendar.DAY_OF_WEEK)), calendar.get(Calendar.HOUR_OF_DAY), to12Hour(calendar.get(Calendar.HOUR_OF_DAY)), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), getAmPm(calendar));
                }
                if (dialog.isShowing() && closeOnConfirm) {
                    dialog.dismiss();
                }
                break;
            // The disabled button marks the page on screen. With two children in the switcher,
            // showPrevious returns to the date picker.
            case R.id.dateButton:
                timeButton.setEnabled(true);
                dateButton.setEnabled(false);
                if (viewSwitcher.getCurrentView() != datePicker) {
                    viewSwitcher.showPrevious();
                }
                break;
            case R.id.timeButton:
                timeButton.setEnabled(false);
                dateButton.setEnabled(true);
                if (viewSwitcher.getCurrentView() == datePicker) {
                    viewSwitcher.showNext();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the calendar and the 24-hour flag are cleared. The next show() without setCalendar
     * starts from the current time.
     */
    private DateTimePickerDialog reset() {
        calendar = null;
        is24HourView = true;
        return this;
    }

    /**
     * A null argument keeps the existing calendar. The dialog keeps this reference rather than a
     * copy.
     */
    public DateTimePickerDialog setCalendar(Calendar calendare) {
        if (calendare != null) {
            this.calendar = calendare;
        }
        return this;
    }

    public DateTimePickerDialog set24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
        return this;
    }

    /**
     * Does nothing while the dialog is already visible, so repeated calls do not reinitialise the
     * pickers.
     */
    public void show() {
        if (!dialog.isShowing()) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
            selectedMinute = calendar.get(Calendar.MINUTE);
            dialog.show();
            initViews();
        }
    }

    /**
     * Receives either exactly one onDateTimeSet on confirm or one onCancel on cancel. A dismissal
     * by other means, such as back or an outside tap, calls neither.
     */
    public interface OnDateTimeSetListener {

        void onDateTimeSet(Dialog dialog, Calendar calendar, Date date, int year, String monthName, String shortMonthName, int month, int day, String dayName, String shortDayName, int hour24, int hour12, int min, int sec, String AM_PM);

        void onCancel();
    }
}
