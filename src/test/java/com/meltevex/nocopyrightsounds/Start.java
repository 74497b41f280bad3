/*
 * Launches a single activity under Robolectric so a screen can be inspected by hand rather than
 * asserted on. It builds the launcher or the named activity from an intent, lets the playlist
 * managers it starts handle their intents, then walks the view tree for visible text and draws the
 * decor view into a bitmap saved as a PNG. The system property set before the test and cleared
 * after it makes bindService reach real service instances.
 */
package com.meltevex.nocopyrightsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: the launcher the manifest names, or the activity named by
 * -Dactivity=ClassName. Prints the texts on its screen and saves a screenshot under target/.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	/** The screens bind their services, which Robolectric connects for real only when asked. */
	@Before
	public void bindRealServices()
	{
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void clearProperty()
	{
		// Cleared, so the setting does not carry into other tests in the same JVM.
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity");
		// An unset or empty property falls back to the launch intent; a given name is taken
		// relative to the package, so -Dactivity=DashboardActivity opens the package's
		// DashboardActivity.
		Intent intent = name == null || name.isEmpty()
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent().setClassName(context, context.getPackageName() + "." + name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Idles so that work posted during setup has run before the started services are read.
		ShadowLooper.idleMainLooper();
		// Runs the playlist managers the screen starts; the services it binds run for real.
		Intent started;
		// Drains every started intent; only _PlaylistManager intents are delivered, and the rest
		// are taken off the list without being delivered.
		while((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			if(started.getComponent().getClassName().endsWith("_PlaylistManager"))
				ServiceHost.deliver(started);
			// Idles after each intent, so the results it posts are handled and any service it
			// starts joins this loop.
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + type.getSimpleName() + ":");
		printTexts(root);
		// The decor view has its size from setup's layout; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, since FileOutputStream creates no folders.
		File file = new File("target/" + type.getSimpleName() + ".png");
		try(FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view)
	{
		// A hidden or gone view is skipped together with all of its children.
		if(view.getVisibility() != View.VISIBLE)
			return;
		if(view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
	}
}
