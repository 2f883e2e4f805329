/*
 * Lists canteens by name, one canteen_item row each, and opens CanteenDetailsActivity when a row's
 * info icon is tapped, passing that row's Canteen as an intent extra. setCanteens replaces the
 * list without redrawing, so the caller triggers notifyDataSetChanged. Rows are reused, and the
 * icon's click listener is attached again on each getView so a reused row opens the canteen it
 * currently shows.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorsatro.campusnet.activities.CanteenDetailsActivity;
import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;

public class CanteenAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList<Canteen> canteens = new ArrayList<>();

    public CanteenAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return canteens.size();
    }

    @Override
    public Canteen getItem(int position) {
        return canteens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCanteens(ArrayList<Canteen> canteens) {
        this.canteens = canteens;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.canteen_item, null);
        }

        TextView txtCanteenName = (TextView)convertView.findViewById(R.id.txtCanteenName);
        ImageView imgCanteenInfo = (ImageView)convertView.findViewById(R.id.imgCanteenInfo);

        txtCanteenName.setText(canteens.get(position).name);

        imgCanteenInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // putExtra only accepts the Canteen object because the model is Serializable or
                // Parcelable; it is copied into the intent rather than shared with the new
                // activity.
                Intent intent = new Intent(context, CanteenDetailsActivity.class);
                // The "canteen" key must match the key the details activity reads.
                intent.putExtra("canteen", canteens.get(position));
                context.startActivity(intent);
            }
        });

        return convertView;
    }
}
