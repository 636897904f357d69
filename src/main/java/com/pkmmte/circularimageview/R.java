package com.pkmmte.circularimageview;

public final class R {
    public R() {
    }

    public static final class styleable {
        public static final int[] CircularImageView = new int[]{2130968670, 2130968672, 2130968673, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019};
        public static final int CircularImageView_border = 0;
        public static final int CircularImageView_border_color = 1;
        public static final int CircularImageView_border_width = 2;
        public static final int CircularImageView_selector = 3;
        public static final int CircularImageView_selector_color = 4;
        public static final int CircularImageView_selector_stroke_color = 5;
        public static final int CircularImageView_selector_stroke_width = 6;
        public static final int CircularImageView_shadow = 7;
        public static final int[] CustomCircularImageViewTheme = new int[]{2130968699};
        public static final int CustomCircularImageViewTheme_circularImageViewStyle = 0;

        public styleable() {
        }
    }

    public static final class attr {
        public static final int border = 2130968670;
        public static final int border_color = 2130968672;
        public static final int border_width = 2130968673;
        public static final int circularImageViewStyle = 2130968699;
        public static final int selector = 2130969015;
        public static final int selector_color = 2130969016;
        public static final int selector_stroke_color = 2130969017;
        public static final int selector_stroke_width = 2130969018;
        public static final int shadow = 2130969019;

        public attr() {
        }
    }
}
