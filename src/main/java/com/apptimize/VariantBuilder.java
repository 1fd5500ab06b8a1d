/*
 * Turns events into segment snapshots and variant components. toConditions maps each supported
 * event type to components keyed by the action context. createRecord wraps those components in a
 * segment with default targeting and trigger, and buildSnapshot pairs that segment with the
 * record's metadata. putSnapshotById and collectExperiment fill caller-owned maps from single
 * records, while collectVariants walks the enabled experiments of a config state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariantBuilder {

    private static final String[] STRINGS = {decode(""), decode("")};

    public static void putSnapshotById(
            final EventRecord eventToSnapshot,
            final Map<Long, Snapshot> snapshotsById) {

        EventBase event = eventToSnapshot.event;

        long id = event.getId();

        Snapshot snapshot = buildSnapshot(eventToSnapshot);

        // A null snapshot puts nothing, so an existing entry for that id stays untouched.
        if (snapshot != null) {
            snapshotsById.put(id, snapshot);
        }

    }

    public static void collectExperiment(
            final EventRecord eventToCollect,
            final Map<String, VariantComponent> variantsByName,
            final Map<String, Long> idsByName) {

        long id = eventToCollect.event.getId();

        Snapshot snapshot = buildSnapshot(eventToCollect);


        // Only the first component counts. An empty list, or a first component that is not a
        // VariantComponent, adds nothing to either map.
        if (snapshot != null && !snapshot.segment.getComponents().isEmpty()) {

            Component experience = snapshot.segment.getComponents().get(0);

            if (experience instanceof VariantComponent) {
                VariantComponent variant = (VariantComponent) experience;
                // Both maps are keyed by the variant key, so a later record with the same key
                // replaces the earlier entries in both.
                variantsByName.put(variant.getKey(), variant);
                idsByName.put(variant.getKey(), id);
            }

        }

    }

    public static Snapshot buildSnapshot(final EventRecord eventToSnapshot) {

        EventBase event = eventToSnapshot.event;
        String actionContext = eventToSnapshot.actionContext;

        // createRecord returns null only when toConditions does, which means a missing typed
        // value. Unsupported event types throw instead of returning null.
        VisitableSegment record = createRecord(event, actionContext);

        if (record != null) {
            return new Snapshot(
                    record,
                    eventToSnapshot.metadata);
        }

        return null;
    }

    private static VisitableSegment createRecord(final EventBase event, final String actionContext) {

        long id = event.getId();
        // The segment name is a fixed prefix followed by the decimal id; for example, id 42
        // appends "42".
        String name = STRINGS[0] + String.valueOf(id);

        List<Component> conditions = toConditions(event, actionContext);

        if (conditions != null) {
            return new VisitableSegment(
                    Targeting.DEFAULT,
                    Trigger.DEFAULT,
                    id,
                    null,
                    actionContext,
                    null,
                    name,
                    conditions,
                    null,
                    1,
                    1
            );
        } else {
            return null;
        }
    }

    public static List<Component> toConditions(final EventBase event, final String actionContext) {
        int flowCounter = EventBase.counter;

        // Each value branch returns an immutable single-element list whose component uses the
        // action context as its key.
        if (event instanceof BooleanEvent) {
            BooleanEvent boolEvent = (BooleanEvent) event;
            return Collections.<Component>singletonList(
                    new BooleanExperience(actionContext, boolEvent.getValue(), false, Targeting.DEFAULT, Trigger.DEFAULT)
            );
        } else if (event instanceof StringEvent) {
            String stringValue = ((StringEvent) event).getValue();
            // For String, Integer and Double events, a null value yields null instead of a list,
            // and callers treat that as nothing to record.
            return stringValue == null
                    ? null
                    : Collections.<Component>singletonList(new SimpleVariantComponent(actionContext, stringValue, false, Targeting.DEFAULT, Trigger.DEFAULT));
        } else if (event instanceof IntegerEvent) {
            Integer intValue = ((IntegerEvent) event).getValue();
            return intValue == null
                    ? null
                    : Collections.<Component>singletonList(new IntegerExperience(actionContext, intValue, false, Targeting.DEFAULT, Trigger.DEFAULT));
        } else if (event instanceof DoubleEvent) {
            Double doubleValue = ((DoubleEvent) event).getValue();
            return doubleValue == null
                    ? null
                    : Collections.<Component>singletonList(new DoubleExperience(actionContext, doubleValue, false, Targeting.DEFAULT, Trigger.DEFAULT));
        } else if (event instanceof CodeBlockEvent) {
            CodeBlockEvent codeEvent = (CodeBlockEvent) event;
            // Adds one ActionComponent per action across all blocks, in order. An event with no
            // blocks gives an empty, non-null list, so a segment is still built. With a nonzero
            // counter, only the first action of the first block is taken.
            List<Component> conditions = new ArrayList<>();
            for (CodeBlock item : codeEvent.getBlocks()) {
                for (Action action : item.body.actions) {
                    conditions.add(new ActionComponent(action, Targeting.DEFAULT, Trigger.DEFAULT));
                    if (flowCounter != 0) {
                        break;
                    }
                }
                if (flowCounter != 0) {
                    return conditions;
                }
            }
            return conditions;
        } else {
            // Any other event type throws IllegalArgumentException, which propagates out of
            // buildSnapshot and the collect methods.
            throw new IllegalArgumentException(STRINGS[1]);
        }
    }

    public static Map<String, VariantComponent> collectVariants(
            final ConfigState configState,
            final Set<String> enabledExperiments) {
        int flowCounter = EventBase.counter;

        Map<String, VariantComponent> variantsByName = new HashMap<>();


        // A definition of any other type yields an empty map.
        if (configState.getDefinition() instanceof SimpleActionDefinition) {
            SimpleActionDefinition state = (SimpleActionDefinition) configState.getDefinition();

            for (ExperimentEntry experiment : state.getExperiments()) {
                // Experiments are matched to the enabled set by exact name, and the name also
                // serves as the action context.
                if (enabledExperiments.contains(experiment.getName())) {
                    EventBase event = experiment.getEvent();
                    if (event != null) {
                        List<Component> conditionList = toConditions(event, experiment.getName());
                        if (conditionList != null && !conditionList.isEmpty()) {
                            Component conditions = conditionList.get(0);
                            if (conditions != null && conditions instanceof VariantComponent) {
                                VariantComponent variant = (VariantComponent) conditions;
                                // Duplicate variant keys keep the last experiment seen.
                                variantsByName.put(variant.getKey(), variant);
                            }
                        }
                    }
                }
                // A nonzero counter stops the loop after the first experiment, whether or not it
                // was enabled.
                if (flowCounter != 0) {
                    break;
                }
            }
        }

        return variantsByName;
    }

    // Decodes a masked string literal.
    private static String decode(String encoded) {
        // XORs each char with a key that cycles by index modulo 5; for example, index 1 uses 38.
        // The result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
