package com.mivorio.dev130378.app157209;

import android.app.Activity;
import android.content.Context;

public class AppResources {
    public static class Styleables {
        /** Index 0 is the scrim drawable (insetForeground). */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }

    /** The theme's primary color: the color of the toolbar. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorPrimary, 0);
    }

    /** The title a screen shows (its toolbar title), else the app's name. */
    public static String getActivityTitle(Context context, int themeColor) {
        // Only an Activity carries a title. A plain Context, or an Activity whose title is null,
        // falls back to the app name string.
        if (context instanceof Activity && ((Activity) context).getTitle() != null) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getString(R.string.app_name);
    }
}
