/*
 * Shows the dashboard as a logo row followed by rows of two buttons, taken in pairs from a
 * DashboardItem list that the caller supplies. A local broadcast named "dashboardOrderChange",
 * carrying oldPos and newPos, swaps two items in that list and redraws. That is how reordering in
 * DashboardEditAdapter reaches this screen. The receiver is registered in the constructor and
 * stays registered until unregisterReceiver is called. Each button gets a DashboardTouchListener,
 * which shows a pressed overlay and starts the item's activity on release. If the target is
 * WebViewActivity, it opens a page built from two HTML assets instead.
 */
package app.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.background.DashboardItem;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.dorsatro.campusnet.activities.WebViewActivity;
import de.dorsatro.campusnet.tuda.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class DashboardAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * This is the caller's own list, reordered in place by the receiver, so any other holder of
     * the same list sees the new order as well.
     */
    private final ArrayList<DashboardItem> buttons;
    private final BroadcastReceiver receiver;

    public DashboardAdapter(Context context, ArrayList<DashboardItem> buttons) {
        this.context = context;
        this.buttons = buttons;

        inflater = LayoutInflater.from(context);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to 0, so a broadcast without them swaps item 0 with
                // itself and only causes a redraw.
                int oldPos = intent.getIntExtra("oldPos", 0);
                int newPos = intent.getIntExtra("newPos", 0);

                Collections.swap(DashboardAdapter.this.buttons, oldPos, newPos);
                DashboardAdapter.this.notifyDataSetChanged();
            }
        };

        // The receiver is an inner object that holds this adapter, so the adapter stays reachable
        // from the broadcast manager until unregisterReceiver runs.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, new IntentFilter("dashboardOrderChange"));
    }

    /**
     * Stops following reorders; called when the screen that owns this adapter is destroyed.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Fills one half of a two-button row. A null item hides the half with INVISIBLE, which keeps
     * its space, so a lone last button stays at its left position. Otherwise a count of zero or
     * less hides the badge, and an empty subtitle or dayText removes that line with GONE. Both
     * strings are compared with equals, so they must not be null.
     */
    private void bindButton(DashboardItem item,
                            RelativeLayout button, RelativeLayout overlay,
                            ImageView imgIcon,
                            TextView txtText,
                            TextView txtBadge,
                            TextView txtSubtitle1, TextView txtSubtitle2) {
        if (item == null) {
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            imgIcon.setImageDrawable(item.icon);
            txtText.setText(item.title);

            if (item.count > 0) {
                txtBadge.setVisibility(View.VISIBLE);
                // Adding "" turns the count into text; passing a bare int to setText would be read
                // as a string resource id.
                txtBadge.setText(item.count + "");
            } else {
                txtBadge.setVisibility(View.GONE);
            }

            if (item.subtitle.equals("")) {
                txtSubtitle1.setVisibility(View.GONE);
            } else {
                txtSubtitle1.setVisibility(View.VISIBLE);
                txtSubtitle1.setText(item.subtitle);
            }

            if (item.dayText.equals("")) {
                txtSubtitle2.setVisibility(View.GONE);
            } else {
                txtSubtitle2.setVisibility(View.VISIBLE);
                txtSubtitle2.setText(item.dayText);
            }

            // The touch listener is replaced on every bind, so a reused row launches the activity
            // of the item it now shows.
            button.setOnTouchListener(new DashboardTouchListener(item.activityClass, overlay));
        }
    }

    /**
     * Row 0 uses the logo layout and every other row the two-button layout; reporting two view
     * types stops the list from handing a logo view to a button row for reuse.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // Button rows are half the item count rounded up, plus one logo row. For example, 5 items
        // give round(2.5)=3 plus 1 = 4 rows, and 4 items give 2 plus 1 = 3.
        return Math.round(buttons.size() / 2f) + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public DashboardItem getItem(int index) {
        // Indexes past the end return null, which bindButton turns into a hidden half. With 5
        // items, row 3 asks for indexes 4 and 5, and 5 comes back null.
        if (index >= buttons.size()) return null;
        return buttons.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            int id = position == 0 ? R.layout.logo_item : R.layout.dashboard_doublebutton_item;
            v = inflater.inflate(id, null);
        }

        if (position != 0) {

            // Row p shows items 2p-2 and 2p-1, because the logo takes row 0: row 1 holds items 0
            // and 1, and row 2 holds items 2 and 3.
            int index = 2 * position;

            DashboardItem left = getItem(index - 2);
            DashboardItem right = getItem(index - 1);

            RelativeLayout leftButton = (RelativeLayout)v.findViewById(R.id.dashboardButtonLeft);
            RelativeLayout leftOverlay = (RelativeLayout)v.findViewById(R.id.dashboardButtonLeftOverlay);
            RelativeLayout rightButton = (RelativeLayout)v.findViewById(R.id.dashboardButtonRight);
            RelativeLayout rightOverlay = (RelativeLayout)v.findViewById(R.id.dashboardButtonRightOverlay);
            ImageView imgLeftIcon = (ImageView) v.findViewById(R.id.dashboardButtonIconLeft);
            ImageView imgRightIcon = (ImageView)v.findViewById(R.id.dashboardButtonIconRight);
            TextView txtLeft = (TextView)v.findViewById(R.id.dashboardButtonTitleLeft);
            TextView txtRight = (TextView)v.findViewById(R.id.dashboardButtonTitleRight);
            TextView txtLeftBadge = (TextView)v.findViewById(R.id.dashboardButtonBadgeLeft);
            TextView txtRightBadge = (TextView)v.findViewById(R.id.dashboardButtonBadgeRight);
            TextView txtLeftSubtitle1 = (TextView)v.findViewById(R.id.dashboardButtonTopSubtitleLeft);
            TextView txtLeftSubtitle2 = (TextView)v.findViewById(R.id.dashboardButtonBottomSubtitleLeft);
            TextView txtRightSubtitle1 = (TextView)v.findViewById(R.id.dashboardButtonTopSubtitleRight);
            TextView txtRightSubtitle2 = (TextView)v.findViewById(R.id.dashboardButtonBottomSubtitleRight);

            bindButton(left,
                    leftButton, leftOverlay, imgLeftIcon, txtLeft, txtLeftBadge, txtLeftSubtitle1, txtLeftSubtitle2);

            bindButton(right,
                    rightButton, rightOverlay, imgRightIcon, txtRight, txtRightBadge, txtRightSubtitle1, txtRightSubtitle2);
        }

        return v;
    }

    public class DashboardTouchListener implements View.OnTouchListener {
        final Class target;
        final RelativeLayout overlay;

        public DashboardTouchListener(Class target, RelativeLayout overlay) {
            this.target = target;
            this.overlay = overlay;
        }

        /**
         * Joins the asset's lines with no separator, so line breaks in the file are dropped. An
         * asset that cannot be opened is logged and yields the empty string.
         */
        private String readAsset(String filename) {
            String line = "";
            try {
                InputStream is = context.getAssets().open(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                while ( (line = reader.readLine()) != null ) {
                    sb.append(line);
                }

                line = sb.toString();

                is.close();
                reader.close();

                return line;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return line;
        }

        /**
         * Builds the WebViewActivity intent whose page data is the two imprint assets joined by
         * two HTML line breaks. If one asset is missing, the page holds only the breaks and the
         * other text.
         */
        public Intent createLegalIntent() {
            String legalIntro = readAsset("imprint.htm");
            String dataProvidedBy = readAsset("imprint-dorsatro.htm");

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("HeaderTitle", context.getResources().getString(R.string.legal));
            intent.putExtra("DisplayUsingTemplate", true);
            intent.putExtra("PageData", legalIntro + "<br/><br/>" + dataProvidedBy);
            intent.putExtra("GraphicalBackButton", true);
            return intent;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    overlay.setVisibility(View.VISIBLE);
                    break;
                // ACTION_UP arrives wherever the finger is lifted, so a press that slides off the
                // button still launches the target.
                case MotionEvent.ACTION_UP:
                    overlay.setVisibility(View.GONE);
                    Intent intent = new Intent(context, target);

                    // Any item whose target is WebViewActivity gets the legal-page intent in place
                    // of a plain launch.
                    if (target.equals(WebViewActivity.class)) {
                        intent = createLegalIntent();
                    }

                    context.startActivity(intent);
                    break;
                // A cancelled gesture, for example when the list takes over the touch to scroll,
                // only hides the overlay and launches nothing.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    overlay.setVisibility(View.GONE);
            }

            // Returning true claims the gesture from ACTION_DOWN on, which is what lets this
            // listener receive the later UP and CANCEL events.
            return true;
        }
    }
}
