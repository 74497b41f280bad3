// Stand-in for the ad SDK: loads no ads and leaves the ad area empty.
package com.meltevex.nocopyrightsounds;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
{
	static void init(Context context)
	{
	}

	static void load(Activity activity, LinearLayout container)
	{
		container.setVisibility(View.GONE);
	}

	static void resume()
	{
	}
}
