/*
 * Two stateless helpers used when a view's geometry and identity are written to JSON.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

/**
 * Where a view is drawn and how the editor tells it apart.
 */
final class ViewGeometry {
    /** Flag read by other files; a plain static field at its default value. */
    static boolean flag;

    /**
     * The translation of the view, which its layout position does not include.
     */
    static Point getOffset(View view) {
        // Each axis is rounded to the nearest pixel, so 12.5 gives 13 and -2.5 gives -2.
        return new Point(Math.round(view.getTranslationX()), Math.round(view.getTranslationY()));
    }

    /**
     * The view's id, or its identity where it has none.
     */
    static int identify(View view) {
        // Ids and identity hashes share one int range, so the result alone does not show which
        // kind it is.
        return view.getId() != View.NO_ID ? view.getId() : System.identityHashCode(view);
    }
}
