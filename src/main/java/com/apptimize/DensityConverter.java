/*
 * Converts integer sizes between pixels and density-independent units, using display density or
 * scaled density.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements Converter<Number, Number> {
    private float density;

    public DensityConverter(float density) {
        this.density = density;
    }

    public static DensityConverter forDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().density);
    }

    public static DensityConverter forScaledDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number toJson(Number number) {
        // Truncates input to int, divides, then adds 0.5 before the cast; 45 at density 2.0 gives
        // 22.5 + 0.5, which is 23.
        return (int)(number.intValue() / density + 0.5f);
    }

    @Override
    public Number fromJson(Number number) {
        // Reverse direction: 23 at density 2.0 gives 46.5, which casts to 46.
        return (int)(number.intValue() * density + 0.5f);
    }

    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    @Override
    public Class<Number> getViewType() {
        return Number.class;
    }
}
