/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, optionally within a
 * fraction of an ancestor view's size. The constructor reads which dimensions follow the drawable,
 * the ancestor id and two ratios from styled attributes. onMeasure first subtracts padding from
 * the offered spec sizes, then may shrink that space to the ancestor fraction. It then derives one
 * or both dimensions from the drawable and passes EXACTLY specs to ImageView.onMeasure. With no
 * drawable, a non-positive intrinsic size, or neither flag set, the original specs pass through
 * unchanged.
 */
package com.mivorio.dev731714.app796868;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromDrawable;
	private final boolean widthFromDrawable;
	private final double heightRatio;
	private final int relativeToId;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attribute indices: 0 is a bit flag (bit 1 sets widthFromDrawable, bit 2 sets
		// heightFromDrawable, 3 sets both), 2 the ancestor id, 3 and 1 the width and height
		// ratios, both defaulting to 1.0.
		TypedArray values = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
		widthFromDrawable = (values.getInt(0, 0) & 1) == 1;
		heightFromDrawable = (values.getInt(0, 0) & 2) == 2;
		relativeToId = values.getResourceId(2, -1);
		widthRatio = values.getFloat(3, 1.0f);
		heightRatio = values.getFloat(1, 1.0f);

		// The TypedArray must be recycled once the values are copied into the final fields.
		values.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int contentWidth;
		int contentHeight;

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		{
			// Content space left after padding; it may only shrink below, never grow.
			double runningWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
			double runningHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

			// limit the available size to a fraction of the ancestor view with relativeToId
			if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
				double relativeWidth, relativeHeight;
				ViewParent parent = getParent();
				// Walks up the parents and stops at the first View whose id matches; with no match
				// the space stays as offered.
				while (parent instanceof View) {
					View parentView = (View)parent;
					if (parentView.getId() == relativeToId) {
						ViewGroup.LayoutParams params = parentView.getLayoutParams();
						if (params != null) {
							// A fixed layout size wins; otherwise the ancestor's last measured
							// size is used. Example: width 600, widthRatio 0.5, padding 20 gives
							// 280.
							relativeWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
							relativeWidth *= widthRatio;
							relativeWidth -= paddingWidth;

							if (params.height > 0) {
								relativeHeight = params.height;
								relativeHeight *= heightRatio;
							} else {
								relativeHeight = parentView.getMeasuredHeight();
								relativeHeight *= heightRatio;
							}

							relativeHeight -= paddingHeight;

							// The > 0 checks skip the limit when the ancestor is not measured yet,
							// since zero minus padding is not positive.
							if(relativeWidth > 0 && runningWidth > relativeWidth) {
								runningWidth = relativeWidth;
							}

							if (relativeHeight > 0 && runningHeight > relativeHeight) {
								runningHeight = relativeHeight;
							}
						}
						break;
					}
					parent = parentView.getParent();
				}
			}

			Drawable drawable = getDrawable();

			if (drawable != null) {
				if (widthFromDrawable && heightFromDrawable) {
					// scaling image to fit bounds
					double bitmapWidth = drawable.getIntrinsicWidth();
					double bitmapHeight = drawable.getIntrinsicHeight();

					if (bitmapWidth > 0 && bitmapHeight > 0) {
						// Fits the drawable inside both bounds with the smaller scale. Example:
						// space 300x400 and drawable 100x50 give scales 3 and 8, so 3 and content
						// 300x150. Adding 0.5 before the int cast rounds to nearest.
						double xScale = Math.abs(runningWidth / bitmapWidth);
						double yScale = Math.abs(runningHeight / bitmapHeight);
						double scale = Math.min(xScale, yScale);

						contentWidth = (int)(bitmapWidth * scale + 0.5);
						contentHeight = (int)(bitmapHeight * scale + 0.5);
						super.onMeasure(
								MeasureSpec.makeMeasureSpec(contentWidth + paddingWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(contentHeight + paddingHeight, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (widthFromDrawable) {
					double bitmapWidth = drawable.getIntrinsicWidth();

					if (bitmapWidth > 0) {
						double bitmapHeight = drawable.getIntrinsicHeight();
						// The width spec is kept and the height follows the drawable ratio.
						// Example: runningWidth 300 and drawable 100x50 give 300*50/100 = 150.
						contentHeight = (int)(runningWidth * bitmapHeight / bitmapWidth + 0.5);

						super.onMeasure(widthMeasureSpec,
								MeasureSpec.makeMeasureSpec(contentHeight + paddingHeight, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (heightFromDrawable) {
					double bitmapHeight = drawable.getIntrinsicHeight();

					if (bitmapHeight > 0) {
						double bitmapWidth = drawable.getIntrinsicWidth();
						// The mirror case: the height spec is kept and the width follows it, e.g.
						// runningHeight 200 and drawable 100x50 give 400.
						contentWidth = (int)(runningHeight * bitmapWidth / bitmapHeight + 0.5);

						super.onMeasure(MeasureSpec.makeMeasureSpec(contentWidth + paddingWidth, MeasureSpec.EXACTLY),
								heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					// keeping MeasuredDimension unchanged
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
