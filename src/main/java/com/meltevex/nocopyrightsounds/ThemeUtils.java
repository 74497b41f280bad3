/*
 * Resolves colours through themes. getThemeResId finds the style a theme attribute points to, and
 * getThemedContext wraps a context with that style. The colour getters then read attributes
 * through the wrapped context's theme. Chained, they give player controls the text and tint
 * colours of another theme.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes: the toolbar theme the activities' player controls take their
 * colours from, and attributes of the activity's own theme.
 */
final class ThemeUtils
{
	/** @return the style or theme resource the theme attribute attr points to, or 0 if none */
	static int getThemeResId(Context context, @AttrRes int attr)
	{
		TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute that points to another attribute
		// still resolves to the final resource id.
		if(context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		// Android never hands out 0 as a resource id, so callers can test for it.
		return 0;
	}

	/** @return a context with the style themeResId applied over the context's theme */
	static Context getThemedContext(Context context, @StyleRes int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return the primary text colour of the themed context */
	static int getTextColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** @return the secondary text colour of the themed context, or fallback if it has none */
	static int getTintColor(Context themed, int fallback)
	{
		TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = array.getColor(0, fallback);
		// A TypedArray must be recycled after use. The colour has already been read into an int.
		array.recycle();
		return color;
	}

	/** @return the colour (or a colour list's default colour) of attr in the context's theme, or 0 */
	static int getAttrColor(Context context, @AttrRes int attr)
	{
		// A one-element attribute array puts attr at index 0 for the getColor call below.
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
