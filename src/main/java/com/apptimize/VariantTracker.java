/*
 * Visits screens and components. Screens produce only log lines, chosen by trackingState. A
 * component is recorded against the screen on top of screenStack. A variant is stored in
 * variantsByKey under its key together with the screen's timestamp, while an action is appended to
 * pendingEvents. The collections are filled in place, and trackingState and screenStack must be
 * assigned before visiting.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Tracks the variants and actions recorded on the current screen.
 */
class VariantTracker extends AcceptAllVisitor {
    /**
     * Log message fragments, built once at class load from the table below and selected by index
     * in the log calls.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int position = 0;
            // With one char, the first char is decoded before the length is checked
            boolean decodeNext = length == 1;
            while (true) {
                if (decodeNext) {
                    int key;
                    // The XOR key cycles with period five over char positions. For example,
                    // position 7 gives 7 % 5 = 2, so the key is 63.
                    switch (position % 5) {
                        case 0:
                            key = 17;
                            break;
                        case 1:
                            key = 79;
                            break;
                        case 2:
                            key = 63;
                            break;
                        case 3:
                            key = 89;
                            break;
                        default:
                            key = 87;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ key);
                    position++;
                }
                // Each char is XORed exactly once. An empty entry skips the XOR and exits on the
                // first pass.
                if (length <= position) {
                    break;
                }
                decodeNext = true;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    private final Map<String,VariantComponent> variantsByKey;
    private final Map<String,Long> timestamps;
    private final List<Action> pendingEvents;
    FeatureStateResolver trackingState;
    private final AgentContext eventSink;
    ScreenStack screenStack;

    public VariantTracker(Map<String, VariantComponent> variantsByKey, Map<String, Long> timestamps, List<Action> pendingEvents, AgentContext eventSink) {
        this.variantsByKey = variantsByKey;
        this.timestamps = timestamps;
        this.pendingEvents = pendingEvents;
        this.eventSink = eventSink;
    }

    @Override
    public boolean visit(VisitableValue screen) {
        if (trackingState.isBlocked() || trackingState.isSuppressed()) {
            // nothing to log
        }
        else {
            // This line is logged only when tracking is neither blocked nor suppressed.
            ApptimizeLog.verboseForced(ExperimentStateManager.className, strings[0] + screen.getName());
        }

        // This second check is independent of the first, so one screen can produce both messages.
        if (trackingState.isActive()) {

        }else{
            ApptimizeLog.verboseForced(ExperimentStateManager.className, strings[1] + screen.getName());
        }
        return true;
    }

    @Override
    public boolean visit(Component event) {
        // Components met before any screen is pushed have a null context and are dropped.
        if (screenStack.peek() != null) {
            recordEvent(screenStack.peek(), event);
        }
        return true;
    }

    private void recordEvent(VisitableValue context, Component event) {

        // Recording proceeds only when tracking is inactive and also blocked or suppressed. When
        // it is inactive with neither, only the screen name is logged.
        if (trackingState.isActive()) {
            return;
        } else if (trackingState.isBlocked() || trackingState.isSuppressed()) {
            // nothing to log
        } else {
            ApptimizeLog.verboseForced(ExperimentStateManager.className, strings[6] + context.getName());
            return;
        }

        if (event instanceof VariantComponent) {
            VariantComponent variant = (VariantComponent) event;
            String key = variant.getKey();

            // A repeated key is overwritten below. The debug message only reports this, worded by
            // whether the new variant is a SimpleVariantComponent.
            if (variantsByKey.containsKey(key)) {
                if (variant instanceof SimpleVariantComponent) {
                    ApptimizeLog.debugForced(
                            ExperimentStateManager.className,
                            strings[2] + Component.reorderName(key) + strings[5]
                    );
                } else {
                    ApptimizeLog.debugForced(
                            ExperimentStateManager.className,
                            strings[4] + Component.reorderName(key) + strings[3]
                    );
                }
            }
            variantsByKey.put(key, variant);
            // The timestamp comes from the screen context, not the event.
            timestamps.put(key, context.getTimestamp());
            return;
        }

        // Components that are neither variants nor actions are ignored.
        if (event instanceof ActionComponent) {
            pendingEvents.add(((ActionComponent) event).getAction());
        }
    }
}
