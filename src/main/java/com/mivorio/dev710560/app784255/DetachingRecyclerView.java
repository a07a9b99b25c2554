/*
 * A RecyclerView that lets go of its adapter whenever it leaves its window.
 */
package com.mivorio.dev710560.app784255;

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

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * After a detach the adapter is null, so code that attaches this view again must set an
	 * adapter again or the list stays empty.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// drop the adapter and recycle the existing views
		// when leaving the window
		swapAdapter(null, true);
	}
}
