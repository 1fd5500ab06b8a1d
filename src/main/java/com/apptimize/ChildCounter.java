/*
 * Counts the children of a group, leaving out only those whose visibility is GONE.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Counts the children of a view group that are not gone.
 */
final class ChildCounter {
    static int count(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            // INVISIBLE children still count, since only GONE is tested; for example VISIBLE,
            // INVISIBLE and GONE children give 2.
            if (group.getChildAt(i).getVisibility() != View.GONE) {
                count++;
            }
        }
        return count;
    }
}
