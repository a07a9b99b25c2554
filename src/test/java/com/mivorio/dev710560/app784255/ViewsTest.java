/*
 * Tests custom views. AspectRatioImageView is measured against a ShapeDrawable of chosen intrinsic
 * size, with flags set as attributes; MaxTextureSizeLinearLayout is drawn onto a stub canvas whose
 * bitmap limits should land in TextureLimits; DetachingRecyclerView should lose its adapter once
 * removed from its parent. Every measure spec is EXACTLY, so any measured size other than the spec
 * comes from the view's own rule.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Builds the view from an attribute set holding only aspectFlags, then sets a drawable whose
	 * intrinsic size gives the ratio.
	 */
	private static AspectRatioImageView imageView(String flags, int drawableWidth, int drawableHeight) {
		Context context = RuntimeEnvironment.getApplication();
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, flags).build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable() {
		// With the width flag, height follows width: 300 wide at a 200 by 100 drawable gives 300 ×
		// 100 / 200 = 150, overriding the exact height of 50.
		AspectRatioImageView heightFollowsWidth = imageView("width", 200, 100);
		heightFollowsWidth.measure(exactly(300), exactly(50));
		assertEquals(150, heightFollowsWidth.getMeasuredHeight());

		// With both flags the image fits inside 300 by 300: a 600 by 400 drawable scales to 300 by
		// 200.
		AspectRatioImageView fitsBoth = imageView("width|height", 600, 400);
		fitsBoth.measure(exactly(300), exactly(300));
		assertEquals(300, fitsBoth.getMeasuredWidth());
		assertEquals(200, fitsBoth.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
		Context context = RuntimeEnvironment.getApplication();
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, "width")
				.addAttribute(R.attr.aspectParentId, "@android:id/content")
				.addAttribute(R.attr.aspectWidthRatio, "0.5").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout parent = new FrameLayout(context);
		parent.setId(android.R.id.content);
		// The 400 size is carried by the layout params, since the parent itself is never measured.
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);
		view.measure(exactly(300), exactly(300));
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheGpuLimitsOnce() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		// The stub canvas reports hardware acceleration and fixed limits, so the values checked in
		// TextureLimits can only come from this call.
		layout.onDraw(new Canvas() {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 2048; }
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// After recording the limits the layout has turned drawing off, so onDraw is not expected
		// to run again.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			@Override public int getItemCount() { return 1; }
		});
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		// Adding the list to a root already set as content, then removing it, attaches and
		// detaches it from the window, which is what should make it drop its adapter.
		root.addView(list);
		root.removeView(list);
		assertNull(list.getAdapter());
	}
}
