package com.meltevex.nocopyrightsounds;

final class StyleableResources
{
	static final class Styleable
	{
		/** Indexes: 0 = fixedMetrics, 1 = heightRatio, 2 = ratioViewId, 3 = widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
