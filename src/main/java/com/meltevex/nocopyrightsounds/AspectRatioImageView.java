/*
 * Sizes an image view so its drawable keeps its own aspect ratio. The constructor reads from XML
 * which sides are fixed, an optional ancestor id and width/height ratios. onMeasure takes the
 * space offered minus padding, may cap it by a fraction of that ancestor's size, then derives the
 * free side, or a fitting scale when both are fixed, from the drawable's intrinsic size. Cases it
 * cannot compute fall back to ImageView's own measuring.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean widthFixed;
	private final boolean heightFixed;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Attribute indexes: 0 = metrics flags, 1 = height ratio, 2 = ratio view id, 3 = width ratio
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of fixedMetrics fixes the width and bit 2 the height, so a value of 3 fixes both.
		widthFixed = (array.getInt(R.styleable.AspectRatioImageView_fixedMetrics, 0) & 1) == 1;
		heightFixed = (array.getInt(R.styleable.AspectRatioImageView_fixedMetrics, 0) & 2) == 2;
		ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		array.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int rawWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int rawHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double maxMeasuredWidth = rawWidth - horizontalPadding;
		double maxMeasuredHeight = rawHeight - verticalPadding;

		// Determine maximum height and width from ratio view if available
		if(ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View rv = (View)getParent();
			// Walks up from the parent to the first ancestor carrying that id.
			while(rv != null && rv.getId() != ratioViewId)
				rv = (View)rv.getParent();
			if(rv != null)
			{
				ViewGroup.LayoutParams lp = rv.getLayoutParams();
				if(lp != null)
				{
					double ratioHeight, ratioWidth;
					// A positive layout width is an exact pixel size, so it is used directly.
					// Otherwise the measured width is used. For example, a width of 400 with ratio
					// 0.5 and padding 20 gives 180.
					if(lp.width > 0)
						ratioWidth = lp.width * widthRatio - horizontalPadding;
					else
						ratioWidth = rv.getMeasuredWidth() * widthRatio - horizontalPadding;
					if(lp.height > 0)
						ratioHeight = lp.height * heightRatio - verticalPadding;
					else
						ratioHeight = rv.getMeasuredHeight() * heightRatio - verticalPadding;
					// The cap only ever lowers the limit, and a non-positive result is ignored.
					if(ratioWidth > 0 && maxMeasuredWidth > ratioWidth)
						maxMeasuredWidth = ratioWidth;
					if(ratioHeight > 0 && maxMeasuredHeight > ratioHeight)
						maxMeasuredHeight = ratioHeight;
				}
			}
		}

		Drawable d = getDrawable();
		if(d != null)
		{
			if(widthFixed && heightFixed)
			{
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();
				if(dwidth > 0 && dheight > 0)
				{
					double widthRate = Math.abs(maxMeasuredWidth / dwidth);
					double heightRate = Math.abs(maxMeasuredHeight / dheight);
					// The smaller rate makes the drawable fit both limits. With limits 200x300 and
					// a 100x50 drawable the rates are 2 and 6, so the view is measured at 200x100
					// plus padding.
					double scale = Math.min(widthRate, heightRate);
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)((dwidth * scale) + 0.5), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)((dheight * scale) + 0.5), View.MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(widthFixed)
			{
				double dwidth = d.getIntrinsicWidth();
				// The width spec is kept and the height follows the drawable's ratio. A limit of
				// 300 with a 400x200 drawable gives 150 plus vertical padding, and adding 0.5
				// rounds the result.
				if(dwidth > 0)
					super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(0.5 + (maxMeasuredWidth * d.getIntrinsicHeight()) / dwidth), View.MeasureSpec.EXACTLY));
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(heightFixed)
			{
				double dheight = d.getIntrinsicHeight();
				// Mirrors the width case, deriving the width from the height limit.
				if(dheight > 0)
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(0.5 + (maxMeasuredHeight * d.getIntrinsicWidth()) / dheight), View.MeasureSpec.EXACTLY), heightMeasureSpec);
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
