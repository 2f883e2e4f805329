/*
 * Displays one dish as a list row inflated from dish_item, with a date header, a favourite icon, a
 * row of additive icons, the name, the category and a combined price string. The constructor
 * inflates the layout and caches its child views once. setDish then stores the dish and favourite
 * flag, and update(previousDate) writes them into those views. Callers must call setDish before
 * update, because update reads dish fields without checks, and pass the previous row's day so that
 * consecutive dishes of one day share a single header.
 */
package app.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.campusnet.models.Additive;
import de.dorsatro.campusnet.models.Dish;
import de.dorsatro.campusnet.tuda.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DishView extends LinearLayout {
	

	/**
	 * Kept so that update can create the additive ImageViews at runtime.
	 */
	private final Context context;
	
	private Dish dish;
	/**
	 * Read only in update; it stays false until setDish sets it.
	 */
	private boolean favorite;
	
	private final LinearLayout dateLayout;
	private final TextView headerDate;	
	private final TextView dishName;
	private final TextView categoryText;
	private final TextView priceText;
	private final ImageView favoriteIcon;
	private final LinearLayout additivesLayout;

	public DishView(Context context) {
		super(context);
		favorite=false;
    	this.context = context; 
    	LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	// Passing true attaches the inflated layout as this view's children, so the findViewById
    	// calls below find them.
    	li.inflate(R.layout.dish_item, this, true); 
    	
    	dateLayout = (LinearLayout) this.findViewById(R.id.datelayout);
		headerDate = (TextView)this.findViewById(R.id.txtHeaderDate);
		dishName = (TextView)this.findViewById(R.id.txtDishName);
		categoryText = (TextView)this.findViewById(R.id.txtDishCategory);
		priceText = (TextView)this.findViewById(R.id.txtPrice);
		favoriteIcon = (ImageView)this.findViewById(R.id.favoriteDishIcon);
		additivesLayout = (LinearLayout) this.findViewById(R.id.linear_additives);
	}
	
	

	/**
	 * The date header is hidden when dish.day matches previousDate by day, month and year. Comparing
	 * those three fields separately ignores the time of day.
	 */
	public void update(Calendar previousDate){
		
		//second time for the same day? don't show the date header
		if(dish.day.get(Calendar.DAY_OF_MONTH) == previousDate.get(Calendar.DAY_OF_MONTH) && 
				dish.day.get(Calendar.MONTH) == previousDate.get(Calendar.MONTH) &&
				dish.day.get(Calendar.YEAR) == previousDate.get(Calendar.YEAR))
			dateLayout.setVisibility(View.GONE);
		else
			dateLayout.setVisibility(View.VISIBLE);
		
		
		//is it favorite?
		if(favorite)
			favoriteIcon.setVisibility(View.VISIBLE);
		else
			favoriteIcon.setVisibility(View.GONE);
		
		
		//Additives
		additivesLayout.removeAllViews(); //make sure no child is present at this moment
			
		// Each additive with a non-empty icon key gets its own ImageView. Additives without a key
		// add nothing, so a dish whose keys are all empty leaves the container without children
		// and hidden below.
		for(Additive a : dish.additives)
		{
			if(a.icon != null && a.icon.length() > 0)
			{
				ImageView image = new ImageView(context);
				if(a.icon.compareTo("beef")==0)
					image.setImageResource(R.drawable.beef);
				else if(a.icon.compareTo("bio")==0)
					image.setImageResource(R.drawable.bio);
				else if(a.icon.compareTo("vegetarian")==0)
					image.setImageResource(R.drawable.veggie);
				else if(a.icon.compareTo("vegan")==0)
					image.setImageResource(R.drawable.vegan);
				else if(a.icon.compareTo("pork")==0)
					image.setImageResource(R.drawable.pig);
				else if(a.icon.compareTo("chicken")==0)
					image.setImageResource(R.drawable.chicken);
				else if(a.icon.compareTo("glutenfree")==0)
					image.setImageResource(R.drawable.glutenfrei);
				else if(a.icon.compareTo("lactosefree")==0)
					image.setImageResource(R.drawable.laktosefrei);
				
				additivesLayout.addView(image);
			}
		}
		
		// GONE removes the empty container from the layout instead of reserving blank space for
		// it.
		if(additivesLayout.getChildCount()>0)
			additivesLayout.setVisibility(View.VISIBLE);
		else
			additivesLayout.setVisibility(View.GONE);
		
		//Date
		SimpleDateFormat day_date_format = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
		// The pattern gives the full weekday name, the day number and the full month name in the
		// device locale, with no year or time.
		String day_date = day_date_format.format(dish.day.getTime());
		
		headerDate.setText(day_date);
		
		//Name
		dishName.setText(dish.name);
		
		//Category
		categoryText.setText(dish.category);
	
		//Price
		String price = "";
		// A price is included only when it is non-blank after trimming, but it is appended
		// untrimmed, and the present prices are joined by " / ". For example, students "2.50",
		// officials blank and guests "4.00" give "2.50 / 4.00". All three blank leave an empty
		// text.
		if(dish.priceStudents!=null && dish.priceStudents.trim().length() > 0)
			price = dish.priceStudents;
		if(dish.priceOfficials!=null && dish.priceOfficials.trim().length() > 0)
		{
			if(price.length() > 0)
				price= price + " / " + dish.priceOfficials;
			else
				price= price + dish.priceOfficials;
		}
		if(dish.priceGuests!=null && dish.priceGuests.trim().length() > 0)
		{
			if(price.length() > 0)
				price= price + " / " + dish.priceGuests;
			else
				price= price + dish.priceGuests;
		}
		priceText.setText(price);
	

	}

	
	/**
	 * This only stores the values; the visible row changes the next time update is called.
	 */
	public void setDish(Dish dish, boolean favourite){
		this.dish = dish;
		this.favorite = favourite;
	}
	
}
