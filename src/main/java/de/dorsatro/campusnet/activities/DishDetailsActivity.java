/*
 * Shows one canteen dish passed in the launch intent, with its name, category, three prices, diet
 * icons and additive list, and lets the user toggle it as a favorite. The favorite state starts
 * from the intent's "favorite" extra and is then kept in step across isFavorite, the icon and the
 * canteen database. Each toggle also sets the shared AppState.dishesChanged flag.
 */
package de.dorsatro.campusnet.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.models.Additive;
import de.dorsatro.campusnet.models.Dish;
import de.dorsatro.campusnet.tuda.R;

import app.messages.CanteenDao;
import app.state.AppState;

public class DishDetailsActivity extends AppCompatActivity implements View.OnClickListener
{
	private ImageView favoriteIcon;
	/**
	 * Opened and closed around each single favorite change rather than held open for the
	 * activity's lifetime.
	 */
	private CanteenDao favoriteStore;
	private Dish dish;
	private boolean isFavorite;

	@Override
	public void onClick(View view)
	{
		// Favorites are stored by dish name, so dishes with the same name share one favorite
		// entry.
		if (view.getId() == R.id.imgFavorit)
		{
			favoriteStore.open();
			if (isFavorite)
			{
				favoriteStore.deleteFavoriteDish(dish.name);
				favoriteIcon.setImageResource(R.drawable.favorit_icon_trans);
				isFavorite = false;
			}
			else
			{
				favoriteStore.insertFavoriteDish(dish.name);
				favoriteIcon.setImageResource(R.drawable.favorit_icon);
				isFavorite = true;
			}

			favoriteStore.close();

			// Set after both an insert and a delete. It is a flag shared through AppState and is
			// not cleared here.
			AppState.dishesChanged = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dish_detail);

		//region Initialize and set up toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.details);
		setSupportActionBar(toolbar);

		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//endregion

		favoriteStore = new CanteenDao(this);

		TextView title = findViewById(R.id.txtDishName);
		TextView category = findViewById(R.id.txtDishCategory);
		TextView priceStudents = findViewById(R.id.txtPriceForStudents);
		RelativeLayout groupStudents = findViewById(R.id.groupStudents);
		TextView priceOfficials = findViewById(R.id.txtPriceForStaff);
		RelativeLayout groupOfficials = findViewById(R.id.groupOfficials);
		TextView priceGuests = findViewById(R.id.txtPriceForGuests);
		RelativeLayout groupGuests = findViewById(R.id.groupGuests);
		TextView additivesList = findViewById(R.id.txtAdditivesList);
		favoriteIcon = findViewById(R.id.imgFavorit);
		LinearLayout iconLayout = findViewById(R.id.linear_addtive_icon);

		// The dish must be supplied as a Parcelable under "dish", because every later line
		// dereferences it.
		dish = getIntent().getParcelableExtra("dish");
		isFavorite = getIntent().getBooleanExtra("favorite", false);

		title.setText(dish.name);
		category.setText(dish.category);

		// A price counts as absent when it is null or only whitespace. Its whole row is then
		// hidden instead of showing an empty value.
		if (dish.priceStudents != null && dish.priceStudents.trim().length() > 0)
		{
			priceStudents.setText(dish.priceStudents);
		}
		else
		{
			groupStudents.setVisibility(View.GONE);
		}
		if (dish.priceOfficials != null && dish.priceOfficials.trim().length() > 0)
		{
			priceOfficials.setText(dish.priceOfficials);
		}
		else
		{
			groupOfficials.setVisibility(View.GONE);
		}
		if (dish.priceGuests != null && dish.priceGuests.trim().length() > 0)
		{
			priceGuests.setText(dish.priceGuests);
		}
		else
		{
			groupGuests.setVisibility(View.GONE);
		}

		favoriteIcon.setOnClickListener(this);

		if (isFavorite)
		{
			favoriteIcon.setImageResource(R.drawable.favorit_icon);
		}
		else
		{
			favoriteIcon.setImageResource(R.drawable.favorit_icon_trans);
		}

		for (Additive additive : dish.additives)
		{
			// Additives without an icon name add no view. The name is matched by exact comparison
			// against the known labels.
			if (additive.icon != null && additive.icon.length() > 0)
			{
				ImageView icon = new ImageView(this);

				if (additive.icon.compareTo("beef") == 0)
				{
					icon.setImageResource(R.drawable.beef);
				}
				else if (additive.icon.compareTo("bio") == 0)
				{
					icon.setImageResource(R.drawable.bio);
				}
				else if (additive.icon.compareTo("vegetarian") == 0)
				{
					icon.setImageResource(R.drawable.veggie);
				}
				else if (additive.icon.compareTo("vegan") == 0)
				{
					icon.setImageResource(R.drawable.vegan);
				}
				else if (additive.icon.compareTo("pork") == 0)
				{
					icon.setImageResource(R.drawable.pig);
				}
				else if (additive.icon.compareTo("chicken") == 0)
				{
					icon.setImageResource(R.drawable.chicken);
				}
				else if (additive.icon.compareTo("glutenfree") == 0)
				{
					icon.setImageResource(R.drawable.glutenfrei);
				}
				else if (additive.icon.compareTo("lactosefree") == 0)
				{
					icon.setImageResource(R.drawable.laktosefrei);
				}

				iconLayout.addView(icon);
			}
		}

		// Joins each additive as id, " - " and name, with newlines between entries but none after
		// the last. Two additives give two lines, and no additives leave the text empty.
		String additiveText = "";
		for (int i = 0; i < dish.additives.size(); i++)
		{
			additiveText += dish.additives.get(i).additiveId + " - " + dish.additives.get(i).name;

			if (i < dish.additives.size() - 1)
			{
				additiveText += "\n";
			}
		}

		additivesList.setText(additiveText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Only the toolbar's up arrow finishes the activity, and true is returned for any item.
		if (id == android.R.id.home)
		{
			finish();
		}

		return true;
	}
}
