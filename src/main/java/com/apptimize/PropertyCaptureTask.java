/*
 * Reads one binding's value from a view and records it in the observer's overrides, keyed by the
 * binding itself. If the read fails, the error is logged with the binding's name and nothing is
 * stored.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Stores the current value of a property binding in the tracker's overrides.
 */
class PropertyCaptureTask extends AsyncTask {
    /**
     * The observer whose overrides receive the value read from the view.
     */
    final ViewObserver tracker;
    final BindingFactory             property;
    final View                       view;

    PropertyCaptureTask(final ViewObserver tracker,
                        final BindingFactory property,
                        final View view) {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        // Store the property's current value in the overrides map
        try {
            // Here put replaces any earlier entry for this binding. ViewPropertyRefresher, by
            // contrast, stores a value only when none is present.
            tracker.overrides.put(property, property.getValue(view));

        } catch (final JSONException e) {
            // Each failure type logs its own table entry followed by the binding name. An existing
            // override for the binding is left untouched.
            ApptimizeLog.error(ViewObserver.logTag, messages[1] + property.getName(), e);
        } catch (final InvalidDataException e) {
            ApptimizeLog.error(ViewObserver.logTag, messages[0] + property.getName(), e);
        }
    }

    /**
     * Entry 0 goes with InvalidDataException and entry 1 with JSONException.
     */
    private static final String[] messages = new String[] {
        decode(""),
        decode("")
    };

    // Reverses the XOR encoding of the stored strings
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key is picked by index modulo 5, so index 6 uses the case 1 key.
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
