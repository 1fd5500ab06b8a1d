/*
 * Maps a packed Android color int to its channel array in red, green, blue, alpha order, and
 * builds an opaque color from three channels on the way back.
 */
package com.apptimize;

import android.graphics.Color;

public class IntColorConverter extends ColorConverter<Integer> {

    @Override
    protected Integer fromRgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toRgb(Integer color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        return new int[]{r, g, b, a};
    }

    @Override
    public Class<Integer> getViewType() {
        return Integer.class;
    }
}
