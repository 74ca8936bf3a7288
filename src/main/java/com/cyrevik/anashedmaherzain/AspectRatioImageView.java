/*
 * Measures an ImageView so that its drawable keeps its own aspect ratio, scaled to fit the
 * available width, height or both, as chosen by a bit-flag attribute. The available space starts
 * as the parent's measure spec minus padding. It can be narrowed further by an ancestor view found
 * by id, whose size is multiplied by the width and height ratios. onMeasure then hands the parent
 * class exact specs built from the drawable's intrinsic size, or the unchanged specs when no
 * scaling applies.
 */
package com.cyrevik.anashedmaherzain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set when bit 1 of scaleToFit is on; for example, a value of 3 sets both this flag and
	 * matchHeight.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Id of an ancestor whose size caps this view; -1 means none was given, and the ancestor
	 * search is skipped.
	 */
	private final int targetViewId;
	/**
	 * Fractions of the target ancestor's width and height. Both default to 1.0, and the ancestor
	 * is only consulted when at least one differs from that.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The TypedArray must be recycled once read, which is done below after all five attributes
		// are copied into final fields.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// the scale flags: 1 = width, 2 = height
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_scaleToFit, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_scaleToFit, 0) & 2) == 2;
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
	    int paddingHorizontal = getPaddingLeft() + getPaddingRight();
	    int paddingVertical = getPaddingTop() + getPaddingBottom();
	    // Space left for the drawable itself. It can go negative when the padding exceeds the spec
	    // size, which is why the two-axis branch takes absolute values.
	    double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
	    double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
	    double measuredWidth = widthLimit;
	    double measuredHeight = heightLimit;

		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			// walk up the ancestors until the target view is found; the root parent is not a View
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView != null) {
					if (parentView.getId() == targetViewId) {
						ViewGroup.LayoutParams lParams = parentView.getLayoutParams();
						if (lParams != null) {
							// Explicit pixel sizes win; MATCH_PARENT and WRAP_CONTENT are
							// negative, so they fall back to the ancestor's last measured size.
							// Example: width 400, widthRatio 0.5 and 20 px of horizontal padding
							// give 400*0.5-20 = 180.
							int paramsWidth = lParams.width > 0 ? lParams.width : parentView.getMeasuredWidth();
							measuredWidth = paramsWidth * widthRatio - paddingHorizontal;
							int paramsHeight = lParams.height > 0 ? lParams.height : parentView.getMeasuredHeight();
							measuredHeight = paramsHeight * heightRatio - paddingVertical;
							// The ancestor can only shrink the limit, never enlarge it, and a
							// non-positive result is ignored.
							if (measuredWidth > 0.0 && widthLimit > measuredWidth) {
							    widthLimit = measuredWidth;
							}
							if (measuredHeight > 0.0 && heightLimit > measuredHeight) {
							    heightLimit = measuredHeight;
							}
						}
						// The search stops at the first ancestor with the id, even when it has no
						// layout params.
						break;
					}
					parent = parentView.getParent();
				}
				else {
					parent = null;
				}
			}
		}

	    Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
			    double intrinsicWidth = d.getIntrinsicWidth();
			    double intrinsicHeight = d.getIntrinsicHeight();
			    if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
			    	// The smaller of the two scale factors fits the image inside both limits.
			    	// Example: limits 300x200 and a 100x50 drawable give min(3, 4) = 3, so 300x150
			    	// plus padding, rounded by the +0.5.
			    	double scale = Math.min(Math.abs(widthLimit / intrinsicWidth), Math.abs(heightLimit / intrinsicHeight));
			    	int scaledMeasuredWidth = (int) (intrinsicWidth * scale + 0.5) + paddingHorizontal;
			    	int scaledMeasuredHeight = (int) (intrinsicHeight * scale + 0.5) + paddingVertical;
		            super.onMeasure(MeasureSpec.makeMeasureSpec(scaledMeasuredWidth, MeasureSpec.EXACTLY),
							        MeasureSpec.makeMeasureSpec(scaledMeasuredHeight, MeasureSpec.EXACTLY));
			    }
			    else {
		            // Drawables without an intrinsic size, which report -1, give no ratio to keep,
		            // so normal measuring applies.
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			    }
			}
			else if (matchWidth) {
			    double intrinsicWidth = d.getIntrinsicWidth();
			    if (intrinsicWidth > 0.0) {
					// The width is kept from the parent's spec, and the height follows the
					// drawable's ratio. Example: widthLimit 300 and a 100x50 drawable give 150
					// plus the vertical padding.
					int scaledMeasuredHeight = (int) (0.5 + (widthLimit * d.getIntrinsicHeight() / intrinsicWidth)) + paddingVertical;
			        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledMeasuredHeight, MeasureSpec.EXACTLY));
			    }
			    else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			    }
			}
			else if (matchHeight) {
			    double intrinsicHeight = d.getIntrinsicHeight();
			    if (intrinsicHeight > 0.0) {
					// The mirror of the width case: the height spec is kept, and the width is
					// derived from heightLimit times the intrinsic width over the intrinsic
					// height.
					int scaledMeasuredWidth = (int) (0.5 + (heightLimit * d.getIntrinsicWidth() / intrinsicHeight)) + paddingHorizontal;
			        super.onMeasure(MeasureSpec.makeMeasureSpec(scaledMeasuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			    }
			    else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			    }
			}
			else {
		        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}	
		else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    
	}

}
