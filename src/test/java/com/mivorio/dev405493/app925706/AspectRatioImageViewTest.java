/*
 * Checks how AspectRatioImageView sizes itself around a 100x50 drawable under each fit mode, and
 * how an ancestor named by ratioViewId caps its width by widthRatio. Each case builds a view from
 * attributes and measures it with exact or at-most specs.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A real activity from Robolectric gives the views a themed context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes showing a 100x50 drawable. */
    private AspectRatioImageView view(String fit, String ratioViewId, String widthRatio) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit);
        if (ratioViewId != null) {
            // The ratio attributes are added only together, so cases without a ratio ancestor set
            // neither.
            builder.addAttribute(R.attr.ratioViewId, ratioViewId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // The 100x50 size gives a 2:1 width-to-height ratio used by every expected value below.
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void fitRules() {
        AspectRatioImageView width = view("1", null, null);
        // Fit "1" follows the width: 300 wide gives 300 * 50 / 100 = 150 high.
        width.measure(exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("2", null, null);
        // Fit "2" follows the height: 100 high gives 100 * 100 / 50 = 200 wide.
        height.measure(atMost(1000), exactly(100));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        // Both: the smaller scale wins, 300 / 100 against 300 / 50.
        AspectRatioImageView both = view("3", null, null);
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView none = view("0", null, null);
        // Fit "0" keeps the exact height of 40 instead of deriving it.
        none.measure(exactly(300), exactly(40));
        assertEquals(40, none.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        AspectRatioImageView capped = view("1", "@id/recycler", "0.5");
        ancestor.addView(capped);

        // The width is capped at 400 * 0.5, so the derived height is 200 * 50 / 100.
        capped.measure(exactly(300), atMost(1000));
        assertEquals(100, capped.getMeasuredHeight());

        // With another id the ancestor no longer matches ratioViewId, so the cap is gone and 300
        // wide gives 150 high.
        ancestor.setId(R.id.toolbar);
        capped.measure(exactly(300), atMost(1000));
        assertEquals(150, capped.getMeasuredHeight());
    }
}
