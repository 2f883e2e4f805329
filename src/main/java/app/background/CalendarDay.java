package app.background;

/**
 * One day cell of the calendar grid: its year, month (counted from 0) and day of month.
 * inShownMonth is fixed at construction, while selected and hasAppointment start false and change
 * only through their setters.
 */
public class CalendarDay {
    public final int year;
    public final int month;
    public final int day;
    public boolean isSelected()
    {
        return selected;
    }
    public boolean hasAppointment()
    {
        return hasAppointment;
    }
    public boolean isInShownMonth()
    {
        return inShownMonth;
    }

    public void setHasAppointment(boolean value)
    {
        hasAppointment = value;
    }

    public void setSelected(boolean value)
    {
        selected = value;
    }

    private boolean selected;
    private boolean hasAppointment;
    private boolean inShownMonth;

    public CalendarDay(boolean isInShownMonth , int dayYear, int dayMonth, int dayOfMonth)
    {
        year = dayYear;
        month = dayMonth;
        day = dayOfMonth;
        selected = false;
        hasAppointment = false;
        inShownMonth = isInShownMonth;
    }
}
