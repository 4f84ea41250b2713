package com.alnotor.musikdjterbaruofflinefreedownload;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** An ImageView that keeps the aspect ratio of its drawable when it is measured.
 * 
 * applyRatios selects whether the height follows the width, the width follows the height,
 * or both are scaled to fit the available space.
 * widthRatio and heightRatio limit the available space to a fraction of the size
 * of the ancestor given by ratioParent.
 */
public class AspectRatioImageView extends ImageView {
	private final double widthRatio, heightRatio;
	private final boolean widthRatioEnabled, heightRatioEnabled;
	private final int ratioParentId;	
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Read configuration
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// applyRatios is a bit set: 0x1 makes the height follow the width, 0x2 makes the width
		// follow the height, and 3 fits both. The default of 0 turns scaling off.
		this.widthRatioEnabled = (ta.getInt(R.styleable.AspectRatioImageView_applyRatios, 0) & 0x1) == 0x1;
		this.heightRatioEnabled = (ta.getInt(R.styleable.AspectRatioImageView_applyRatios, 0) & 0x2) == 0x2;
		// Without a ratio parent, the ancestor search below is skipped.
		this.ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);			
		ta.recycle();
	}

	@Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Compute an additional padding to adjust the available space
		final int availablePadW = this.getPaddingLeft() + this.getPaddingRight();
		final int availablePadH = this.getPaddingTop() + this.getPaddingBottom();
		// Padding is taken out of the available space here and added back to the measured size
		// after scaling.
		double availableW = (double) MeasureSpec.getSize(widthMeasureSpec) - availablePadW;
		double availableH = (double) MeasureSpec.getSize(heightMeasureSpec) - availablePadH;
		
		// Adjust available W/H depending on the size of parent element
		if (this.ratioParentId != View.NO_ID && ( this.widthRatio != 1.0 || this.heightRatio != 1.0) ) {			
			ViewParent v = this.getParent();
			// Walks up the ancestors until one has ratioParentId. If none matches, the spec sizes
			// stay unchanged.
			while (v instanceof View) {
				final View view = (View) v;
				if (view.getId() == this.ratioParentId) {					
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive layout width is used as is. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the ancestor's measured width.
						double parentWidth = (lp.width>0) ? lp.width : view.getMeasuredWidth();
						double maxW = parentWidth * this.widthRatio - availablePadW;                        
                        
                        double parentHeight = (lp.height>0) ? lp.height : view.getMeasuredHeight();
                        double maxH = parentHeight * this.heightRatio - availablePadH;
                        
						// Limits only ever shrink the space. A limit of zero or less, for example
						// when the ancestor measured 0, is ignored.
						if (maxW > 0) {
							if (availableW > maxW) {
								availableW = maxW;
                            }
                        }
                        if (maxH > 0) {
                            if (availableH > maxH) {
                                availableH = maxH;
                            }
                        }
					}
					break;
				}
				v = v.getParent();
			}
		}

		
		Drawable d = getDrawable();
		if (d != null) {
			if (this.widthRatioEnabled && this.heightRatioEnabled) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1 and get the default measuring, and so
				// does a view with neither side limited. An unspecified side does not limit the scale.
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
					double scalew = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : availableW / intrinsicWidth;
					double scaleh = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : availableH / intrinsicHeight;        			
					// Example: 300x400 available and a 100x50 drawable give scales 3 and 8. The
					// smaller one, 3, yields 300x150 plus padding.
					double scaleFactor = Math.min(Math.abs(scalew), Math.abs(scaleh));            			
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int measuredWidth = (int) (scaleFactor * intrinsicWidth + 0.5) + availablePadW; 		
					int measuredHeight = (int) (scaleFactor * intrinsicHeight + 0.5) + availablePadH;       		
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.widthRatioEnabled) {
				double intrinsicWidth = d.getIntrinsicWidth();
				
				if (intrinsicWidth > 0.0) {
					// Scale according to width
					int measuredHeight = (int) (availableW * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + availablePadH;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}				
			} else if (this.heightRatioEnabled) {
				double intrinsicHeight = d.getIntrinsicHeight();
				
				if (intrinsicHeight > 0.0 && heightMode != MeasureSpec.UNSPECIFIED) {
					// Scale according to height
					int measuredWidth = (int) (availableH * d.getIntrinsicWidth() / intrinsicHeight + 0.5) + availablePadW;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}				
			} else {
				// Ratio disabled
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}			
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
