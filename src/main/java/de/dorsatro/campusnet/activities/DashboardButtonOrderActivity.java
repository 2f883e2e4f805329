package de.dorsatro.campusnet.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.tuda.R;

import app.adapter.DashboardEditAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the dashboard buttons in their saved order so the user can rearrange them.
 */
public class DashboardButtonOrderActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard_button_order);

		//region Initialize and set up the toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.setting_dashboard);
		setSupportActionBar(toolbar);

		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//endregion

		SharedPreferences preferences = getSharedPreferences("campusNet", MODE_PRIVATE);
		String orderedButtonString = preferences.getString("dashboardButtonOrder", "");
		String[] buttonNamesArray;

		// The saved string is used as stored and is not merged with the resource list. If nothing
		// has been saved yet, the resource order is used instead.
		if (orderedButtonString.length() != 0)
		{
			// use the saved order of the buttons
			buttonNamesArray = orderedButtonString.split(",");
		}
		else
		{
			// load the array from resource
			buttonNamesArray = getResources().getStringArray(R.array.dashboardButtonOrder);
		}

		// Fill ArrayList with button names
		ArrayList<String> buttonNames = new ArrayList<>();
		Collections.addAll(buttonNames, buttonNamesArray);

		DashboardEditAdapter adapter = new DashboardEditAdapter(this, buttonNames);

		ListView buttonList = findViewById(R.id.listDashboardOrder);
		buttonList.setAdapter(adapter);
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

		if (id == android.R.id.home)
		{
			finish();
		}

		// Every menu item counts as handled. Only Home has any effect.
		return true;
	}
}
