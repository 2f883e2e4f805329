/*
 * Shows a month grid with Monday-first weekday headers, previous/next month buttons and a
 * selectable day, filling a CalendarAdapter with CalendarDay cells. The display fields track the
 * month shown and the selected fields track the chosen day. refresh rebuilds every cell from both,
 * plus the appointments list, marking days on which an appointment starts and the selected day.
 * The month buttons and setSelectedDate change the display state and then refresh. selectDate
 * updates the selection, notifies the listener, then refreshes.
 */
package app.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.CalendarAdapter;
import app.background.CalendarDay;
import app.background.DateChangedListener;
import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarView extends LinearLayout {

    private DateChangedListener dateChangedListener = null;
    private final CalendarAdapter adapter;
    private final TextView headerView;
    private final Calendar calendar;

    /**
     * Months are zero-based as in java.util.Calendar (0 = January, 11 = December). displayDay is
     * stored but refresh never reads it.
     */
    private int displayYear, displayMonth, displayDay;
    /**
     * These start as today's date, and refresh compares every cell against all three to set its
     * selected flag.
     */
    public int selectedYear, selectedMonth, selectedDay;
    // appointments to display
    public ArrayList<Appointment> appointments;

    public CalendarView(Context context, ArrayList<Appointment> appointments) {
        super(context);

        this.appointments = appointments;

        // inflate view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.customcalendar, this, true);

        final DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        // getShortWeekdays is indexed by Calendar.SUNDAY (1) through SATURDAY (7), with index 0
        // unused. So Monday is index 2, and Sunday (index 1) goes in the last column.
        final String[] weekdays = symbols.getShortWeekdays();

        ((TextView) findViewById(R.id.txtMonday)).setText(weekdays[2]);
        ((TextView) findViewById(R.id.txtTuesday)).setText(weekdays[3]);
        ((TextView) findViewById(R.id.txtWednesday)).setText(weekdays[4]);
        ((TextView) findViewById(R.id.txtThursday)).setText(weekdays[5]);
        ((TextView) findViewById(R.id.txtFriday)).setText(weekdays[6]);
        ((TextView) findViewById(R.id.txtSaturday)).setText(weekdays[7]);
        ((TextView) findViewById(R.id.txtSunday)).setText(weekdays[1]);

        // initialize data
        calendar = Calendar.getInstance();
        // The constructor never calls refresh, so the grid stays empty until a month button,
        // selectDate or setSelectedDate runs.
        displayYear = calendar.get(Calendar.YEAR);
        displayMonth = calendar.get(Calendar.MONTH);
        displayDay = calendar.get(Calendar.DATE);

        selectedYear = displayYear;
        selectedMonth = displayMonth;
        selectedDay = displayDay;

        headerView = findViewById(R.id.txtHeaderYearMonth);
        // The adapter receives this view as well as the context.
        adapter = new CalendarAdapter(context, this);

        // get views
        ImageView btnNextMonth = findViewById(R.id.imgNextMonth);
        ImageView btnPrevMonth = findViewById(R.id.imgPrevMonth);

        btnNextMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // December wraps to January: month 11 becomes 0 and the year goes up by one.
                if (displayMonth < 11) {
                    displayMonth++;
                } else {
                    displayMonth = 0;
                    displayYear++;
                }
                // calendar is only kept in step here; refresh builds from the display fields, not
                // from it.
                calendar.set(displayYear, displayMonth, 1);
                // The listener learns the direction (true for forward) before the grid is rebuilt,
                // and a null listener is skipped.
                if (dateChangedListener != null) {
                    dateChangedListener.onMonthChanged(true);
                }
                refresh();
            }
        });

        btnPrevMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // January wraps to December: month 0 becomes 11 and the year goes down by one.
                if (displayMonth > 0) {
                    displayMonth--;
                } else {
                    displayMonth = 11;
                    displayYear--;
                }
                calendar.set(displayYear, displayMonth, 1);
                if (dateChangedListener != null) {
                    dateChangedListener.onMonthChanged(false);
                }
                refresh();
            }
        });

        GridView gridView = findViewById(R.id.calendar_grid);
        gridView.setAdapter(adapter);
    }

    /**
     * Converts DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-first column 0 to 6. Subtracting
     * one gives Sunday 0, which maps to 6, and every other day shifts down by one, e.g. Wednesday
     * 4 becomes 3, then column 2.
     */
    private int weekdayIndex(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();

        cal.set(year, month, day);
        int c = cal.get(Calendar.DAY_OF_WEEK) - 1;

        return c == 0 ? 6 : c - 1;
    }

    /**
     * Takes getActualMaximum on the first of the month, so February gives 28 or 29 depending on
     * the year.
     */
    private int daysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();

        cal.set(year, month, 1);

        return cal.getActualMaximum(Calendar.DATE);
    }

    /**
     * Steps back one month from the first, so January rolls into December of the previous year
     * before the length is taken.
     */
    private int daysInPreviousMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();

        cal.set(year, month, 1);
        cal.add(Calendar.MONTH, -1);

        return cal.getActualMaximum(Calendar.DATE);
    }

    /**
     * Rebuilds every cell in three runs: trailing days of the previous month back to a Monday, all
     * days of the shown month, then days of the next month until the last row ends on Sunday. A
     * cell is marked when any appointment's fromDate falls on it; only the start day counts, and
     * the scan stops at the first match.
     */
    private void refresh () {
        // set correct month and year
        Calendar cal = Calendar.getInstance();
        cal.set(displayYear, displayMonth, 1);

        // %04d zero-pads the year to four digits, and the month name comes from the default
        // locale.
        String header = String.format("%s %04d",
                                      cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                                      displayYear);

        headerView.setText(header);

        // clear grid
        try {
            // A failure to clear is only printed, and the rebuild carries on.
            adapter.clearDays();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // calc first weekday index of actual month
        int firstIndex = weekdayIndex(displayYear, displayMonth, 1);

        // if we have not started at Monday, calc previous month and fill the gaps
        Calendar tmp = Calendar.getInstance();

        // add the trailing days of the previous month to the grid
        if (firstIndex > 0) {
            // set temporary to preset year and month
            tmp.set(displayYear, displayMonth, 1);
            tmp.add(Calendar.MONTH, -1);
            int maxDay = daysInPreviousMonth(displayYear, displayMonth);

            for (int n = 0; n < firstIndex; n++) {

                // add new data item
                CalendarDay item = new CalendarDay(false, tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), maxDay - firstIndex + 1 + n);
                for (int i = 0; i < appointments.size(); i++) {
                    if (appointments.get(i).fromDate.get(Calendar.YEAR) == item.year &&
                            appointments.get(i).fromDate.get(Calendar.MONTH) == item.month &&
                            appointments.get(i).fromDate.get(Calendar.DATE) == item.day) {
                        // mark the day as having an appointment
                        item.setHasAppointment(true);
                        break;
                    }
                }
                // A filler cell can also show as selected, because the check compares the full
                // year, month and day.
                if (item.year == selectedYear &&
                        item.month == selectedMonth &&
                        item.day == selectedDay) {
                    // mark the selected day
                    item.setSelected(true);
                }
                adapter.addDay(item);
            }
        }
        // add the days of the current month
        // Only cells of the shown month get true as the first argument; filler cells get false.
        int maxDay = daysInMonth(displayYear, displayMonth);

        for (int n = 1; n <= maxDay; n++) {
            // add new data item
            CalendarDay item = new CalendarDay(true, displayYear, displayMonth, n);
            for (int i = 0; i < appointments.size(); i++) {
                if (appointments.get(i).fromDate.get(Calendar.YEAR) == item.year &&
                        appointments.get(i).fromDate.get(Calendar.MONTH) == item.month &&
                        appointments.get(i).fromDate.get(Calendar.DATE) == item.day) {
                    // mark the day as having an appointment
                    item.setHasAppointment(true);
                    break;
                }
            }
            if (item.year == selectedYear &&
                    item.month == selectedMonth &&
                    item.day == selectedDay) {
                // mark the selected day
                item.setSelected(true);
            }
            adapter.addDay(item);
        }

        // add following month's days to fill up the gaps in last week
        firstIndex = weekdayIndex(displayYear, displayMonth, maxDay);

        if (firstIndex < 6) {
            // used for month increment
            tmp = Calendar.getInstance();
            tmp.set(displayYear, displayMonth, 1);
            // Adding a month to the first of the month rolls December into January of the next
            // year without day overflow.
            tmp.add(Calendar.MONTH, 1);

            for (int n = firstIndex + 1; n <= 6; n++) {

                // add new data item
                CalendarDay item = new CalendarDay(false, tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), n - firstIndex);
                for (int i = 0; i < appointments.size(); i++) {
                    if (appointments.get(i).fromDate.get(Calendar.YEAR) == item.year &&
                            appointments.get(i).fromDate.get(Calendar.MONTH) == item.month &&
                            appointments.get(i).fromDate.get(Calendar.DATE) == item.day) {
                        // mark the day as having an appointment
                        item.setHasAppointment(true);
                        break;
                    }
                }
                if (item.year == selectedYear &&
                        item.month == selectedMonth &&
                        item.day == selectedDay) {
                    // mark the selected day
                    item.setSelected(true);
                }
                adapter.addDay(item);
            }
        }

        // The grid is told to redraw only once all cells have been added.
        adapter.notifyDataSetChanged();
    }

    /**
     * Calls the listener without a null check, so setDateChangedListener must have been called
     * first. The displayed month is not changed, so picking a filler cell keeps the current month
     * on screen.
     */
    public void selectDate(CalendarDay date) {
        selectedYear = date.year;
        selectedMonth = date.month;
        selectedDay = date.day;

        dateChangedListener.onDateSelected(selectedYear, selectedMonth, selectedDay);

        refresh();
    }

    /**
     * Moves both the selection and the displayed month to the given date and rebuilds, without
     * notifying the listener.
     */
    public void setSelectedDate(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        // also set the displayed date
        displayYear = selectedYear;
        displayMonth = selectedMonth;
        displayDay = selectedDay;

        // also set calendar for aggregate date change in control
        calendar.set(displayYear, displayMonth, displayDay);

        refresh();
    }

    // sets the listener notified about month changes and date selection
    public void setDateChangedListener(DateChangedListener listener) {
        dateChangedListener = listener;
    }
}
