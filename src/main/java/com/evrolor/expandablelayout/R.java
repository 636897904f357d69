package com.evrolor.expandablelayout;

public final class R {
    public R() {
    }

    public static final class styleable {
        public static final int[] ExpandableLayout = new int[]{2130968689, 2130969039};
        public static final int ExpandableLayout_canExpand = 0;
        public static final int ExpandableLayout_startExpanded = 1;

        public styleable() {
        }
    }
}
