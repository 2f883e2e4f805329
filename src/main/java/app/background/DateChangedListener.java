package app.background;

/**
 * Told by the calendar when the shown month or the selected date changes.
 *
 */

public interface DateChangedListener {
    void onMonthChanged(boolean forward);

    /**
     * The month counts from 0, as Calendar.MONTH does.
     */
    void onDateSelected(int year, int month, int dayOfMonth);
}
