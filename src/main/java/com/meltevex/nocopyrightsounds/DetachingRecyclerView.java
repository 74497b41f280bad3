/*
 * A RecyclerView that lets go of its adapter whenever it leaves the window; the three constructors
 * only forward to the superclass.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Detaches the adapter explicitly when the view is detached from the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views, and the null adapter ends the
		// view's link to the old one.
		swapAdapter(null, true);
	}
}
