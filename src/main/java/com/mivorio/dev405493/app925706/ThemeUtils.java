/*
 * Resolves colours and resources from the context's theme and derives full-strength and dimmed
 * variants for active and inactive controls.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from the screen's theme for its controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute. */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A nonzero resourceId means the attribute points at a colour resource; otherwise data
        // holds the raw colour. An attribute the theme lacks leaves both 0, so 0 (transparent) is
        // returned.
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource the theme gives the attribute, such as a style; 0 for none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme. */
    public static int getThemeTextColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        // White is used when the theme defines no primary text colour.
        int color = array.getColor(0, Color.WHITE);
        // The TypedArray must be recycled after use, so the colour is read first.
        array.recycle();
        return color;
    }

    /** The colour at full strength, for active controls. */
    public static int getEmphasisColor(int color) {
        // Only alpha changes: 0x80FF0000 becomes 0xFFFF0000.
        return ColorUtils.setAlphaComponent(color, 0xff);
    }

    /** The accent at half the text colour's strength, so inactive controls look dimmer. */
    public static int getSecondaryColor(int textColor, int accentColor) {
        // A text alpha of 222 gives the accent an alpha of 111, integer halving.
        return ColorUtils.setAlphaComponent(accentColor, Color.alpha(textColor) / 2);
    }
}
