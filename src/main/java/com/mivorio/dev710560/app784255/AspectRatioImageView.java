/*
 * Sizes an ImageView from its drawable's intrinsic proportions, optionally after capping the
 * available space to a fraction of a chosen ancestor's size. The constructor reads the XML
 * attributes once into final fields. onMeasure then works out the space inside the padding,
 * shrinks it to the ancestor's cap when an ancestor id and a ratio other than 1 are set, and
 * passes exact specs to ImageView.onMeasure for the dimensions the aspect flags select. With no
 * drawable, or with no flag set, measuring falls back to plain ImageView behaviour.
 */
package com.mivorio.dev710560.app784255;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);

		final TypedArray typedArray = context.obtainStyledAttributes(
				attributeSet, StyleableResources.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x01 of aspectFlags turns on width-driven sizing and bit 0x02 turns on height-driven
		// sizing. With both bits set (value 3) the drawable is fitted inside the space on both
		// axes. The flags default to 0, which leaves sizing unchanged.
		this.useWidthRatio = (typedArray.getInt(
				StyleableResources.styleable.AspectRatioImageView_aspectFlags, 0x0) & 0x01) == 0x01;
		this.useHeightRatio = (typedArray.getInt(
				StyleableResources.styleable.AspectRatioImageView_aspectFlags, 0x0) & 0x02) == 0x02;
		// -1 is the "no ancestor" marker that onMeasure tests for.
		this.parentId = typedArray
				.getResourceId(StyleableResources.styleable.AspectRatioImageView_aspectParentId, -1);
		// Both ratios default to 1.0. While both stay at 1.0 the ancestor search is skipped, even
		// if an ancestor id is set.
		this.widthRatio = (double) typedArray.getFloat(
				StyleableResources.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		this.heightRatio = (double) typedArray.getFloat(
				StyleableResources.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int widthMode = MeasureSpec.getMode(widthSpec);
		int heightMode = MeasureSpec.getMode(heightSpec);
		int widthSize = MeasureSpec.getSize(widthSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);

		// Get paddings
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();

		// The size that we will allocate for the image resource
		double allocatedWidth = MeasureSpec.getSize(widthSpec) - paddingX;
		double allocatedHeight = MeasureSpec.getSize(heightSpec) - paddingY;
		
		if( parentId == -1 || ( widthRatio == 1.0f && heightRatio == 1.0f ) ) {
			// No parent constraint to apply
		} else {

			// Find parent in whose area the image must fit
			ViewParent ancestor = getParent();
			View parent = ancestor instanceof View ? (View) ancestor : null;
			// Walks up the view hierarchy and stops at the first ancestor whose id matches. If
			// none matches, the allocated size stays as the spec gave it.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams parentLayoutParams = parent
							.getLayoutParams();
					if (parentLayoutParams == null)
						break;

					double allocatedParentWidth;
					double allocatedParentHeight;

					// A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
					// are negative, so the ancestor's last measured width is used for them
					// instead. Example: width 400, widthRatio 0.5 and padding 20 give a cap of
					// 180.
					if (parentLayoutParams.width > 0) {
						allocatedParentWidth = (parentLayoutParams.width * widthRatio)
								- (double) paddingX;
					} else {
						allocatedParentWidth = (parent.getMeasuredWidth() * widthRatio)
								- (double) paddingX;
					}

					if (parentLayoutParams.height > 0) {
						allocatedParentHeight = (parentLayoutParams.height * heightRatio)
								- (double) paddingY;
					} else {
						allocatedParentHeight = (parent.getMeasuredHeight() * heightRatio)
								- (double) paddingY;
					}

					// A cap can only shrink the allocation, and it is ignored when it is not
					// positive, for example when the ancestor has not been measured yet.
					if (allocatedParentHeight > 0.0
							&& allocatedHeight > allocatedParentHeight)
						allocatedHeight = allocatedParentHeight;
					if (allocatedParentWidth > 0.0
							&& allocatedWidth > allocatedParentWidth)
						allocatedWidth = allocatedParentWidth;

					break;
				}
				ancestor = parent.getParent();
				parent = ancestor instanceof View ? (View) ancestor : null;
			}
		}
		final Drawable resource = getDrawable();
		if (resource == null) {
			super.onMeasure(widthSpec, heightSpec);
			return;
		}
		if( useWidthRatio && useHeightRatio ) {
			double resourceWidth = (double) resource.getIntrinsicWidth();
			double resourceHeight = (double) resource.getIntrinsicHeight();
			if (resourceWidth <= 0.0 || resourceHeight <= 0.0) {
				super.onMeasure(widthSpec, heightSpec);
				return;
			}
			// The smaller scale is taken so the drawable fits on both axes. Example: with 200x300
			// available and a 100x50 drawable, the scales are 2 and 6, so 2 is used, giving
			// 200x100 plus padding, rounded by the + 0.5.
			double requiredScale = Math.min( Math.abs(allocatedWidth/resourceWidth), Math.abs(allocatedHeight/resourceHeight) );
			int adjustedWidth = ((int) (resourceWidth * requiredScale + 0.5))
					+ paddingX;
			int adjustedHeight = ((int) (resourceHeight * requiredScale + 0.5))
					+ paddingY;
			int measureWidth = MeasureSpec.makeMeasureSpec(adjustedWidth,
					MeasureSpec.EXACTLY);
			int measureHeight = MeasureSpec.makeMeasureSpec(adjustedHeight,
					MeasureSpec.EXACTLY);
			super.onMeasure(measureWidth, measureHeight);
			return;
		} else if( useWidthRatio ) {
			double resourceWidth = (double) resource.getIntrinsicWidth();
			double resourceHeight = (double) resource.getIntrinsicHeight();
			if (resourceWidth <= 0.0 ) {
				super.onMeasure(widthSpec, heightSpec);
				return;
			}
			// Height follows the allocated width at the drawable's proportions. Example: 300 wide
			// with a 100x50 drawable gives 150 plus paddingY. The incoming width spec is passed
			// through unchanged.
			int adjustedHeight = ((int) (resourceHeight * allocatedWidth / resourceWidth + 0.5))
					+ paddingY;
			int measureHeight = MeasureSpec.makeMeasureSpec(adjustedHeight,
					MeasureSpec.EXACTLY);
			super.onMeasure(widthSpec, measureHeight);
			return;
		} else if( useHeightRatio ) {
			double resourceWidth = (double) resource.getIntrinsicWidth();
			double resourceHeight = (double) resource.getIntrinsicHeight();
			if ( resourceHeight <= 0.0) {
				super.onMeasure(widthSpec, heightSpec);
				return;
			}
			// Mirrors the width case: width is derived from the allocated height, and the height
			// spec passes through unchanged.
			int adjustedWidth = ((int) (resourceWidth * allocatedHeight / resourceHeight + 0.5))
					+ paddingX;
			int measureWidth = MeasureSpec.makeMeasureSpec(adjustedWidth,
					MeasureSpec.EXACTLY);
			super.onMeasure(measureWidth, heightSpec);
			return;
		}
		super.onMeasure(widthSpec, heightSpec);
		return;
	}
}
