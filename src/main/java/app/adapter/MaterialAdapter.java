/*
 * Backs a list view with Material rows. setMaterials swaps in the list, getCount and getItem read
 * it, and getView fills a recycled or newly inflated material_item row from the entry at that
 * position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dorsatro.campusnet.models.Material;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;

/**
 * One row per material: its subject and, when it has one, its file name.
 */
public class MaterialAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<Material> materials = new ArrayList<>();

    public MaterialAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return materials.size();
    }

    @Override
    public Material getItem(int position) {
        return materials.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not stay with its material when the list
        // changes.
        return position;
    }

    /**
     * Keeps the caller's list by reference and does not notify, so the caller must refresh the
     * view after the swap.
     */
    public void setMaterials(ArrayList<Material> materials) {
        this.materials = materials;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both text fields are set below, so no stale text is
        // left from its previous material.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.material_item, parent, false);
        }

        Material material = materials.get(position);
        TextView subject = (TextView) convertView.findViewById(R.id.txtMaterialSubject);
        TextView fileName = (TextView) convertView.findViewById(R.id.txtMaterialFileName);
        subject.setText(material.subject);
        fileName.setText(material.filename);
        // filename is expected to be non-null. An empty one hides the view (GONE), so the row
        // shrinks to the subject line.
        fileName.setVisibility(material.filename.length() > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
