/*
 * Gives every screen the same start-up and menu handling: onCreate sets the content through the
 * abstract setContentView, installs the toolbar when isToolbarEnabled allows, and shows the up
 * arrow only when a subclass makes isParentReachable return true. Subclasses steer this base
 * through small overridable hooks. The up arrow and the About and Settings items all end in
 * onOptionsItemSelected, and up navigation finds its target by name through getParentClass.
 */
package com.meltevex.nocopyrightsounds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: content, toolbar, up navigation to the parent screen and the
 * app-wide About and Settings menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a parent activity named by getParentClassNamesArray() exists.
	 */
	public static class ParentReachability
	{
		public boolean isReachable(Activity activity, String navigationStyle)
		{
			// True when getParentClassNamesArray names a class that loads and is not the
			// activity's own class; the activity must be an AndromoActivity, since getParentClass
			// casts it.
			return getParentClass(activity) != null;
		}
	}

	/**
	 * Walks the names in order and returns the first one that loads and differs from the calling
	 * class, so a screen that lists itself is skipped; e.g. {"A", "Missing", "B"} called from A
	 * gives B. The default empty array gives null.
	 */
	private static Class<?> getParentClass(Activity activity)
	{
		for(String name : ((AndromoActivity)activity).getParentClassNamesArray())
		{
			try
			{
				Class<?> parent = Class.forName(name);
				if(parent != activity.getClass())
					return parent;
			}
			catch(ClassNotFoundException e)
			{
				// Not part of this build; try the next one.
			}
		}
		return null;
	}

	/** Sets the activity's content view. Called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before the toolbar lookup, since findViewById can only find R.id.toolbar once
		// the content view is in place.
		setContentView();
		if(isToolbarEnabled())
		{
			setSupportActionBar(findViewById(R.id.toolbar));
			if(isParentReachable())
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setToolbarTitle(int resId)
	{
		getSupportActionBar().setTitle(resId);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected String getActivityTitleForAnalytics()
	{
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/** Called with the toolbar's colours; -1 for either means none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	/** Loads ads deferred until the screen is ready. */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Finishes the options menu. With addAppItems true the app-wide About and Settings items are
	 * added.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems)
	{
		// These ids are the ones onOptionsItemSelected answers with the About and Settings
		// screens; inflater is not used in this base version.
		if(addAppItems)
		{
			menu.add(Menu.NONE, R.id.menu_about, Menu.NONE, R.string.menu_about);
			menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.menu_settings);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				// With no parent the screen is only finished; with one, FLAG_ACTIVITY_CLEAR_TOP
				// reuses an instance of the parent already in the task and closes the screens
				// above it rather than stacking another copy.
				Class<?> parent = getParentClass(this);
				if(parent != null)
					startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			case R.id.menu_about:
				startActivity(new Intent(this, AndromoAboutActivity.class));
				return true;
			case R.id.menu_settings:
				startActivity(new Intent(this, PreferencesActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
