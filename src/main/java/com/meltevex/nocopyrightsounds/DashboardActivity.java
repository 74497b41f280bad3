/*
 * Builds the launcher list of screen titles from SCREENS and opens the matching activity on a tap.
 * Each SCREENS entry ties together, by position, a list row, a string resource named after it with
 * "_activity_title" appended, and an activity class of the same name in the app package. Adding a
 * screen therefore needs all three.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: one row per audio screen; a tap opens that screen.
 */
public class DashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
	private static final String[] SCREENS = {"Audio375877", "Audio416626", "Audio416663", "Audio416731", "Audio416740", "Audio416745", "Audio416749"};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.dashboard_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[SCREENS.length];
		for(int i = 0; i < SCREENS.length; i++)
			titles[i] = getString(getResources().getIdentifier(SCREENS[i] + "_activity_title", "string", getPackageName()));
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Titles were built in SCREENS order, so the row position indexes SCREENS directly.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}
}
