/*
 * Works in two passes over the observer's pending events. The first pass resolves each event key
 * to a binding on the view and passes that set to applyOverrides. The second pass reads each
 * binding's current value, records it as an override if none exists yet, and writes the event's
 * value when the two differ. A layout is requested only when some value was written and overrides
 * is not empty.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Applies the tracked property values to a view and requests a layout when a value changed.
 */
class ViewPropertyRefresher extends AsyncTask {
    final ViewObserver tracker;
    final View view;

    ViewPropertyRefresher(final ViewObserver tracker, final View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        // Collect the bindings of all tracked properties for this view
        final Set<BindingFactory> nodes = new HashSet<BindingFactory>();
        // The set holds each binding once, even when several pending events resolve to the same
        // one. Events with no binding are left out silently here.
        for (final PropertyBinding property : tracker.state.getPendingEvents()) {
            final BindingFactory node = tracker.registry.findBinding(view, property.getKey());
            if (node != null) {
                nodes.add(node);
            }
        }

        tracker.applyOverrides(nodes);

        boolean didRequestLayout = false;
        // Apply each property value that differs from the view's current one
        for (final PropertyBinding property : tracker.state.getPendingEvents()) {
            // Each event is resolved again so its own value can be applied. An event whose key
            // finds no binding logs a warning with the view and key and is skipped.
            final BindingFactory node = tracker.registry.findBinding(view, property.getKey());
            if (node == null) {
                ApptimizeLog.warning(ViewObserver.logTag,
                            String.format(messages[1], view.toString(), property.getKey()));
                continue;
            }
            // Mark the tracker as updating while the value is applied
            final boolean updating = tracker.updating;
            // The previous flag is saved and restored in finally, so an outer true value is kept
            // after this apply ends or fails.
            tracker.updating = true;
            try {
                final Object currentValue = node.getValue(view);
                // Only the first captured value is kept, so later refreshes do not overwrite the
                // value recorded before this task changed anything.
                if (!tracker.overrides.containsKey(node)) {
                    tracker.overrides.put(node, currentValue);
                }

                // jsonEquals lets setValue be skipped when the view already holds the value, so an
                // unchanged view triggers no layout.
                if (!JsonUtils.jsonEquals(currentValue, property.getValue())) {
                    node.setValue(view, property.getValue());
                    didRequestLayout = true;
                }

            } catch (final JSONException e) {
                ApptimizeLog.error(ViewObserver.logTag, messages[0] + node.getName(), e);
            } catch (final InvalidDataException e) {
                ApptimizeLog.error(ViewObserver.logTag, messages[2] + node.getName(), e);
            } finally {
                tracker.updating = updating;
            }
        }

        // With two pending events of which only one differs, one setValue runs and one
        // requestLayout follows. If every value already matched, no layout is requested.
        if (!tracker.overrides.isEmpty()) {
            if (didRequestLayout) {
                view.requestLayout();
            }
        }
    }

    private static final String[] messages = new String[] {
        decode(""),
        decode(""),
        decode("")
    };

    // Reverses the XOR encoding of the stored strings
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
