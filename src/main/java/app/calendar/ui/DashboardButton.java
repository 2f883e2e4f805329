/*
 * Shows a dashboard tile whose label is looked up from a fixed set of item keys. The constructor
 * inflates the layout, keeps the context for resource lookup and sets the label, and setItem
 * changes the key and relabels at once.
 */
package app.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.campusnet.tuda.R;

public class DashboardButton extends LinearLayout {

    private final TextView titleView;
    /**
     * title keeps its last value between updateTitle calls.
     */
    private String item, title;
    private final Context context;

    public DashboardButton(Context context, String item) {
        super(context);

        this.context = context;

        // inflate view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dashboard_order_item, this, true);

        this.item = item;

        // get views
        titleView = findViewById(R.id.dashboardButtonTitle);

        updateTitle();
    }

    private void updateTitle() {
        // Keys match case-sensitively, and item must not be null, since switching on a null String
        // throws NullPointerException. An unknown key falls to default, leaving title unchanged;
        // on a new button that value is null.
        switch (item) {
            case "News":              title = context.getResources().getString(R.string.dashboard_news);
                break;
            case "Lunch":             title = context.getResources().getString(R.string.dashboard_lunch);
                break;
            case "Events":            title = context.getResources().getString(R.string.dashboard_events);
                break;
            case "Exams":             title = context.getResources().getString(R.string.dashboard_exams);
                break;
            case "Messages":          title = context.getResources().getString(R.string.dashboard_messages);
                break;
            case "Appointments":      title = context.getResources().getString(R.string.dashboard_appointments);
                break;
            case "Settings":          title = context.getResources().getString(R.string.dashboard_settings);
                break;
            case "Miscellaneous":     title = context.getResources().getString(R.string.dashboard_miscellaneous);
                break;
            case "IdentityCard":      title = context.getResources().getString(R.string.dashboard_identitycards);
                break;
            // The imprint tile joins the imprint and privacy-policy strings with " / ".
            case "Imprint":           title = context.getResources().getString(R.string.dashboard_imprint) + " / " + context.getResources().getString(R.string.setting_privacypolicy);
                break;
            default:                  break;
        }

        titleView.setText(title);
    }

    /**
     * The tile is relabelled immediately.
     */
    public void setItem(String inputItem){
        item = inputItem;
        updateTitle();
    }
}
