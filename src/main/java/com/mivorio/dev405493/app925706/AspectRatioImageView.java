/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions, optionally limited by
 * a fraction of an enclosing ancestor's size. The constructor reads the fit mode, the ancestor id
 * and the two ratios once from XML attributes into final fields. onMeasure first shrinks the
 * available content box to the ancestor-ratio limit. It then scales the drawable to that box and
 * passes exact measure specs to ImageView.onMeasure.
 */
package com.mivorio.dev405493.app925706;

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
   * Fit flags taken from the aspectFit bit set; with both set, the image scales to fit inside
   * width and height.
   */
  private final boolean fitWidthToDrawable;
  private final boolean fitHeightToDrawable;
  /**
   * Id of the ancestor whose size limits this view; -1 means none.
   */
  private final int ratioViewId;
  /**
   * Fractions of the ancestor's width and height that cap the content box; they only apply when at
   * least one differs from 1.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // defStyle is passed as the default style attribute so theme-level styling can supply these
    // attributes too.
    TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // aspectFit is a bit set: bit 1 fits the width, bit 2 fits the height, and 3 does both. The
    // default 0 turns both off.
    fitWidthToDrawable = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
    fitHeightToDrawable = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
    ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    // The TypedArray must be recycled after its values are copied into the final fields.
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int wm = getPaddingLeft() + getPaddingRight();
    int hm = getPaddingTop() + getPaddingBottom();
    // Start from the spec sizes minus padding, so all scaling below works on the content area;
    // padding is added back when building the specs.
    double width = MeasureSpec.getSize(widthMeasureSpec) - wm;
    double height = MeasureSpec.getSize(heightMeasureSpec) - hm;

    if((ratioViewId != -1) && ((widthRatio != 1f) || (heightRatio != 1f))) {
      // Size to the ratio of the enclosing ancestor with the given id
      View ratioView = null;
      ViewParent curParent = getParent();
      // Walks up through View parents only, stopping at the first whose id matches; if none
      // matches, no ratio limit applies.
      while((curParent instanceof View) && (ratioView == null)) {
        if(((View) curParent).getId() == ratioViewId) {
          ratioView = (View) curParent;
          break;
        } else {
          curParent = ((View) curParent).getParent();
        }
      }
      if(ratioView != null) {
        ViewGroup.LayoutParams rLp = ratioView.getLayoutParams();
        if(rLp != null) {
          // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are negative,
          // so the ancestor's last measured width is used instead. Example: a 600 px ancestor with
          // widthRatio 0.5 and 20 px horizontal padding gives rw = 280.
          double rw = (rLp.width > 0 ? rLp.width : ratioView.getMeasuredWidth()) * widthRatio - wm;
          double rh = (rLp.height > 0 ? rLp.height : ratioView.getMeasuredHeight()) * heightRatio - hm;
          // The ratio can only shrink the box, never enlarge it, and a non-positive result is
          // ignored.
          if((rw > 0) && (width > rw)) width = rw;
          if((rh > 0) && (height > rh)) height = rh;
        }
      }
    }

    Drawable d = getDrawable();
    if(d != null) {
      if(fitWidthToDrawable && fitHeightToDrawable) {
        // Fit to the height and width
        double dw = d.getIntrinsicWidth();
        double dh = d.getIntrinsicHeight();
        // A drawable with no intrinsic size, such as a color, reports -1, so it falls through to
        // normal measuring.
        if(dw > 0 && dh > 0) {
          // Compute the amount to scale the bitmap
          double r = Math.min(Math.abs(width / dw), Math.abs(height / dh));

          // Set the image size
          int i_width = (int) ((dw * r)+ 0.5) + wm;
          int i_height = (int) ((dh * r)+ 0.5) + hm;
          super.onMeasure(MeasureSpec.makeMeasureSpec(i_width, MeasureSpec.EXACTLY), 
            MeasureSpec.makeMeasureSpec(i_height, MeasureSpec.EXACTLY));
        } else {
          // No resizing
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);      
        }
      } else if(fitWidthToDrawable) {
        // Fit to the width
        double dw = d.getIntrinsicWidth();
        if(dw > 0) {
          // Compute the amount to scale the bitmap
          double dh = d.getIntrinsicHeight();
          // Only the width drives the scale here. Example: a 300 px box and a 150 by 50 drawable
          // give r = 2 and a height of 100 plus padding.
          double r = width / dw;

          // Set the image size
          int i_height = (int) ((dh * r) + 0.5) + hm;
          // The width spec is kept as given, and only the height is forced.
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(i_height, MeasureSpec.EXACTLY));
        } else {
          // No resizing
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);      
        }
      } else if(fitHeightToDrawable) {
        // Fit to the height
        double dh = d.getIntrinsicHeight();
        if(dh > 0) {
          // Compute the amount to scale the bitmap
          double dw = d.getIntrinsicWidth();
          // Mirror of the width-only case: the height sets the scale, and the width is forced
          // exactly.
          double r = height / dh;

          // Set the image size
          int i_width = (int) ((dw * r) + 0.5) + wm;
          super.onMeasure(MeasureSpec.makeMeasureSpec(i_width, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          // No resizing
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);      
        }
      } else {
          // No resizing
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);      
      }
    }
    else {
      // Unmodified layout
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);      
    }
  }

}
