/*
 * Shows Dish entries in DishView rows, creating or reusing a view for each position. A dish is
 * marked as a favourite when its name appears in favoriteDishNames. Each row is updated against
 * the day of the dish above it, or the current time for the first row. setDishes and
 * setFavoriteDishNames replace their lists without redrawing.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.calendar.ui.DishView;
import de.dorsatro.campusnet.models.Dish;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DishAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<Dish> dishes = new ArrayList<>();
    private ArrayList<String> favoriteDishNames = new ArrayList<>();

    public DishAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return dishes.size();
    }

    @Override
    public Dish getItem(int position) {
        return dishes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A linear scan by exact name equality; with the default empty favourites list, every dish is
     * reported as not a favourite.
     */
    public boolean isFavorite(int position) {
        for (String s : favoriteDishNames) {
            if (s.equals(dishes.get(position).name)) return true;
        }

        return false;
    }

    public void setFavoriteDishNames(ArrayList<String> favoriteDishNames) {
        this.favoriteDishNames = favoriteDishNames;
    }

    public void setDishes(ArrayList<Dish> dishes) {
        this.dishes = dishes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DishView dv;

        if (convertView == null) {
            dv = new DishView(context);
        } else {
            dv = (DishView)convertView;
        }

        Calendar previousDate;
        int previousIndex = position - 1;

        if (previousIndex >= 0) {
            previousDate = dishes.get(previousIndex).day;
        } else {
            previousDate = new GregorianCalendar();
        }

        dv.setDish(dishes.get(position), isFavorite(position));
        dv.update(previousDate);

        return dv;
    }
}
