package com.sellenor.afriquelive.utils;

import android.support.design.widget.BottomNavigationView;

/**
 * Bottom bar helper: every tab keeps its label and its place ("shift mode" off).
 */
public class BottomNavigationViewHelper {

    /**
     * The bar in this build (stubs/ BottomNavigationView) never shifts its items and always shows
     * every label, so there is nothing left to switch off.
     */
    public static void disableShiftMode(BottomNavigationView view) {
    }
}
