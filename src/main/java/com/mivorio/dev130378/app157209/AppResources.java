package com.mivorio.dev130378.app157209;

public class AppResources {
    public static class Styleables {
        /** Index 0 is the scrim drawable (insetForeground). */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
