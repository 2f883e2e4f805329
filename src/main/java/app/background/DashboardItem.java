/*
 * Builds the display data for one dashboard tile from a type key. The constructor picks the tile's
 * icon, the activity class it opens and its localized title. Only the "Appointments" tile also
 * fills subtitle and dayText with today's date. A key that matches no case leaves title, icon and
 * activityClass null, while subtitle, dayText and count keep their defaults.
 */
package app.background;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import de.dorsatro.campusnet.tuda.R;

import java.util.Calendar;
import java.util.Locale;

/**
 *  This class represents available dashboard items
 */

public class DashboardItem {
    public String title;
    public Drawable icon;
    /**
     * Raw Class of the activity that the tile opens.
     */
    public Class activityClass;
    /**
     * Empty unless the tile is "Appointments", where it holds the short month name.
     */
    public String subtitle = "";
    /**
     * Empty unless the tile is "Appointments", where it holds the two-digit day of the month.
     */
    public String dayText = "";
    /**
     * The constructor never changes this, so it stays 0 here.
     */
    public int count = 0;

    public DashboardItem(Context context, String type) {
        // The keys are exact and case-sensitive; "news" matches nothing. A null type throws
        // NullPointerException, because switch on a String dereferences it.
        switch (type) {
            case "News":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_news);
                this.activityClass = de.dorsatro.campusnet.activities.NewsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_news);
                break;
            case "Appointments":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_appointments);
                this.activityClass = de.dorsatro.campusnet.activities.AppointmentsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_appointments);
                // The date is read once, at construction, from the current time in the default
                // time zone; the tile keeps showing that date until it is built again.
                Calendar cal = Calendar.getInstance();
                // The month name follows the device locale, e.g. "Jun" in English.
                this.subtitle = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                // %02d pads to two digits, so the 5th of a month becomes "05" and the 23rd stays
                // "23".
                this.dayText = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
                break;
            case "Exams":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_exams);
                this.activityClass = de.dorsatro.campusnet.activities.ExamsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_exams);
                break;
            case "Events":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_lectures);
                this.activityClass = de.dorsatro.campusnet.activities.EventsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_events);
                break;
            case "Messages":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_messages);
                this.activityClass = de.dorsatro.campusnet.activities.MessagesActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_messages);
                break;
            case "Lunch":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_lunch);
                this.activityClass = de.dorsatro.campusnet.activities.CanteensActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_lunch);
                break;
            case "IdentityCard":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_identitycards);
                this.activityClass = de.dorsatro.campusnet.activities.IdentityCardsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_identitycards);
                break;
            case "Imprint":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_imprint);
                this.activityClass = de.dorsatro.campusnet.activities.WebViewActivity.class;
                // This tile's title spans two lines, the imprint text, then a newline, then the
                // privacy policy text.
                this.title = context.getResources().getString(R.string.dashboard_imprint) + "\n" + context.getResources().getString(R.string.setting_privacypolicy);
                break;
            case "Settings":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_setup);
                this.activityClass = de.dorsatro.campusnet.activities.SettingsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_settings);
                break;
            case "Miscellaneous":
                this.icon = ContextCompat.getDrawable(context, R.drawable.db_misc);
                this.activityClass = de.dorsatro.campusnet.activities.MiscellaneousActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_miscellaneous);
                break;
        }
    }
}
