package com.veltedor.ringtonayam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from the aspect ratio of its drawable.
 * With the width flag set, the height follows from the available width; with the
 * height flag set, the width follows from the available height; with both flags set,
 * the drawable is scaled to fit the available space. Without a drawable, or with a
 * drawable of unknown size, the normal measuring applies.
 * 
 * If a parent id is given together with a width or height ratio other than 1, the first
 * ancestor with that id limits the available space to its size times the ratio, less
 * this view's padding.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 1 of the flags attribute; both bits set means fit inside the available space.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	
	public AspectRatioImageView (Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}
	
	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// bit 1: derive the height from the width, bit 2: derive the width from the height
		int ratioFlags = typedArray.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0);
		
		useWidthRatio = (ratioFlags & 1) == 1;
		useHeightRatio = (ratioFlags & 2) == 2;
		// NO_ID means no parent id was given, and the ancestor lookup is skipped.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);
		
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double dw = 0;
		double dh = 0;
		int wWidth = 0;
		int wHeight = 0;
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		
		int width;
		int height;
		
		// The spec mode is not consulted here, so the spec size is used as the limit whatever the
		// mode.
		double availWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double availHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Ratios of exactly 1 on both axes skip the lookup even when a parent id is set.
		if (parentId != View.NO_ID && ! (widthRatio == 1.0 && heightRatio == 1.0)) {
			// walk up the ancestors till a match or the top of the view hierarchy
			View p = getParent() instanceof View ? (View)getParent() : null;
			while (p != null) {
				if (p.getId() == parentId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						double maxWidth = -1;
						double maxHeight = -1;
						// A fixed layout size wins; 0 and the negative MATCH_PARENT/WRAP_CONTENT
						// fall back to the measured size. E.g. width 400, ratio 0.5, padding 20
						// gives 180.
						if (lp.width > 0) {
							maxWidth = (lp.width * widthRatio) - hPadding;
						} else {
							// assumes the measured dimensions of the ancestor have
							// already been set by this point
							maxWidth = (p.getMeasuredWidth() * widthRatio) - hPadding;
						}
						if (lp.height > 0) {
							maxHeight = (lp.height * heightRatio) - vPadding;
						} else {
							maxHeight = (p.getMeasuredHeight() * heightRatio) - vPadding;
						}
						// Limits only ever shrink the available space; a non-positive limit is
						// ignored.
						if (maxHeight > 0 && availHeight > maxHeight) {
							availHeight = maxHeight;
						}
						if (maxWidth > 0 && availWidth > maxWidth) {
							availWidth = maxWidth;
						}
					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				p = p.getParent() instanceof View ? (View)p.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				dw = drawable.getIntrinsicWidth();
				dh = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size (e.g. -1) keep the incoming specs.
				if (dw > 0 && dh > 0) {
					// The smaller scale keeps both sides inside. E.g. 300x300 available with a
					// 100x200 drawable gives min(3, 1.5) = 1.5, so 150x300. abs keeps r
					// non-negative when padding exceeds the spec size.
					double r = Math.min(Math.abs(availWidth / dw), Math.abs(availHeight / dh));
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					width = (int)(dw * r + 0.5);
					height = (int)(dh * r + 0.5);

					// The exact spec covers the whole view, so the padding is added back.
					wWidth = MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY);
					wHeight = MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY);
					super.onMeasure(wWidth, wHeight);
				} else {
					wWidth = widthMeasureSpec;
					wHeight = heightMeasureSpec;
					super.onMeasure(wWidth, wHeight);
				}
			}
			else if (useWidthRatio) {
				dw = drawable.getIntrinsicWidth();
				if (dw > 0) {
					dh = drawable.getIntrinsicHeight();
					wWidth = widthMeasureSpec;
					// The width spec passes through unchanged. E.g. 200 available width with a
					// 100x50 drawable gives height 100 plus vertical padding.
					wHeight = MeasureSpec.makeMeasureSpec((int)(availWidth * dh / dw + 0.5) + vPadding, MeasureSpec.EXACTLY);
					super.onMeasure(wWidth, wHeight);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				dh = drawable.getIntrinsicHeight();
				if (dh > 0) {
					dw = drawable.getIntrinsicWidth();
					// Mirror of the width case: the height spec passes through and the width is
					// fixed.
					wWidth = MeasureSpec.makeMeasureSpec((int)(dw * availHeight / dh + 0.5) + hPadding, MeasureSpec.EXACTLY);
					wHeight = heightMeasureSpec;
					super.onMeasure(wWidth, wHeight);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
