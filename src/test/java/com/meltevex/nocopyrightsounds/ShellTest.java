/*
 * Runs the app's shell screens under Robolectric: the dashboard list and its menu, the About
 * screen and its analytics notice against the Settings switch, Glide's module lookup in the
 * manifest, and how AspectRatioImageView measures. The analytics test changes state that outlives
 * one screen, so it sets analytics back on at its end.
 */
package com.meltevex.nocopyrightsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellTest
{
	@Test
	public void launcherListsTheSevenScreensAndOpensTheTappedOne()
	{
		// setup() takes the activity through create, start and resume, so the list already has its
		// adapter.
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Audio 416749", list.getAdapter().getItem(6));
		// Tapping row 6 starts the activity named by the package plus the row's label without its
		// space.
		list.performItemClick(null, 6, 6);
		assertEquals(activity.getPackageName() + ".Audio416749", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Each menu click starts one activity, read off in turn by getNextStartedActivity.
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionsAndHidesTheAnalyticsNoticeOnceSwitchedOffAlsoAfterARestart()
	{
		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertTrue(((TextView)about.findViewById(R.id.app_version)).getText().toString().contains("5.1.2"));
		assertEquals("Build 5.1.2/469", ((TextView)about.findViewById(R.id.build_version)).getText().toString());
		assertEquals("Copyright © 2018", ((TextView)about.findViewById(R.id.copyright)).getText().toString());
		// The notice shows while analytics is on, which is the starting state.
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

		// Row 0 of Settings is the analytics switch; tapping it turns the preference off.
		AndromoPreferencesFragment fragment = clickSetting(0);
		assertFalse(((SwitchPreferenceCompat)fragment.findPreference("analytics_enabled")).isChecked());

		// A newly built About screen reads the switched-off state and hides the notice.
		about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

		// A new process: analytics starts on, and the app's start applies the saved switch.
		AndromoApplication.updateAnalyticsState(true);
		RuntimeEnvironment.getApplication().onCreate();
		about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
		// Leaves analytics on, so later tests in the same process start from the default.
		AndromoApplication.updateAnalyticsState(true);
	}

	/** Opens Settings and taps its row-th switch, as a user would. */
	static AndromoPreferencesFragment clickSetting(int row)
	{
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Idling lets the fragment transaction commit, so findFragmentById finds the fragment.
		ShadowLooper.idleMainLooper();
		AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)settings.getSupportFragmentManager().findFragmentById(R.id.preferences_container);
		RecyclerView prefs = fragment.getListView();
		// Nothing lays out this list, and a RecyclerView has no child rows until it is laid out,
		// so it is measured and laid out by hand at 480 by 800 before getChildAt.
		prefs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		prefs.layout(0, 0, 480, 800);
		prefs.getChildAt(row).performClick();
		return fragment;
	}

	@Test
	public void glideFindsTheConfigurationInTheManifest()
	{
		// ManifestParser reads the GlideModule entries from the manifest's meta-data; exactly one
		// must be there, and it must be GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}

	@Test
	public void aspectRatioImageViewTakesItsDrawablesRatio()
	{
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.fixedMetrics, "width").build());
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// Worked example: a 200 by 100 drawable in an exact 300-wide spec gives 300 × 100 / 200 =
		// 150 high, which is within the 1000 AT_MOST bound.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
