/*
 * Gives the custom views the generated R.styleable array and attribute indices of
 * AspectRatioImageView under a nested class named styleable.
 */
package com.mivorio.dev710560.app784255;

/**
 * The app's declare-styleable attribute sets, as the custom views read them.
 */
public final class StyleableResources {

	public static final class styleable {
		/**
		 * This is the attribute array passed to obtainStyledAttributes. The four ints below are
		 * indices into it, read with the returned TypedArray's getters.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int AspectRatioImageView_aspectFlags = R.styleable.AspectRatioImageView_aspectFlags;
		public static final int AspectRatioImageView_aspectParentId = R.styleable.AspectRatioImageView_aspectParentId;
		public static final int AspectRatioImageView_aspectWidthRatio = R.styleable.AspectRatioImageView_aspectWidthRatio;
		public static final int AspectRatioImageView_aspectHeightRatio = R.styleable.AspectRatioImageView_aspectHeightRatio;
	}
}
