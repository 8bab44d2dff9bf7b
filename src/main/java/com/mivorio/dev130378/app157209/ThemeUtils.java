package com.mivorio.dev130378.app157209;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/*
    The colors a screen draws its controls in, read from the style that a theme attribute (such as
    toolbar_theme) names.
 */
public class ThemeUtils {

    /** The resource id the current theme gives the attribute, or 0 when it gives none. */
    public static int getAttributeResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another resource yields
        // the final resource id.
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The color text and icons take in the themed context: its primary text color. */
    public static int getControlColor(Context themedContext) {
        // 0xDFFFFFFF is used when the themed context sets no textColorPrimary.
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The themed context's tint for controls, or the given color when it sets none. */
    public static int getTintColor(Context themedContext, int color) {
        return getColor(themedContext, R.attr.colorControlNormal, color);
    }

    static int getColor(Context themedContext, int attrId, int defaultColor) {
        // The TypedArray must be recycled and not read afterwards, so the color is taken from it
        // first.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {attrId});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
