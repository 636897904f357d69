package com.mobsandgeeks.ui;

public final class R {
    public R() {
    }

    public static final class styleable {
        public static final int[] TypefaceTextView = new int[]{2130968576, 2130968745};
        public static final int TypefaceTextView_CSTypeface = 0;
        public static final int TypefaceTextView_customTypeface = 1;

        public styleable() {
        }
    }
}
