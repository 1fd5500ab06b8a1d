/*
 * Visitor that fills caller-owned collections while an experiment is walked: entering a segment
 * the user gets records its variant id and snapshot, and components inside it add values or
 * actions. It relies on two helpers assigned from outside, segmentStack for the current variant
 * and trackingFilter for whether the user gets it. Both must be set before the walk starts, since
 * the visits read them without a null check.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers what the user gets from the bucketed variants of an experiment: for each variant the
 * user is in, its id, its snapshot (kept from the previous revision when there was one), the
 * values of its components by key and its view changes.
 */
final class PayloadBuilder extends AcceptAllVisitor {
    private final Map<Long, Snapshot> previousSnapshots;
    private final Map<Long, Snapshot> snapshots;
    private final Set<Long> variantIds;
    private final Map<String, VariantComponent> values;
    private final Map<String, Long> valueSources;
    private final List<Action> actions;

    /** The variant being visited. */
    SegmentStack segmentStack;
    /** Whether the user gets the node being visited. */
    TrackingFilter trackingFilter;

    /**
     * @param previousSnapshots the snapshots of the previous revision by variant id; the ones
     *                          taken over are moved to snapshots
     * @param valueSources      filled with the variant id each value key comes from
     * @param context           the services (not needed for the bucketed variants)
     */
    PayloadBuilder(Map<Long, Snapshot> previousSnapshots, Map<Long, Snapshot> snapshots, Set<Long> variantIds,
                   Map<String, VariantComponent> values, Map<String, Long> valueSources, List<Action> actions,
                   AgentContext context) {
        this.previousSnapshots = previousSnapshots;
        this.snapshots = snapshots;
        this.variantIds = variantIds;
        this.values = values;
        this.valueSources = valueSources;
        this.actions = actions;
    }

    @Override
    public boolean visit(VisitableSegment segment) {
        // Returning false keeps the walk out of a segment the user does not get, so none of its
        // components are collected.
        if (!trackingFilter.peek()) {
            return false;
        }
        long id = segment.getVariantId();
        variantIds.add(id);
        Snapshot previous = previousSnapshots.get(id);
        // A variant seen before has its previous snapshot carried over through withState; a new
        // one starts from ofState.
        snapshots.put(id, previous != null ? Snapshot.withState(segment, previous) : Snapshot.ofState(segment));
        return true;
    }

    @Override
    public boolean visit(Component component) {
        VisitableSegment segment = segmentStack.peek();
        // A component outside any segment, or in one the user does not get, is skipped; returning
        // true still lets the walk go on.
        if (segment == null || !trackingFilter.peek()) {
            return true;
        }
        if (component instanceof VariantComponent) {
            VariantComponent value = (VariantComponent) component;
            // A later component with the same key replaces the earlier one, and its source is
            // replaced with it, so both maps name the same variant for each key.
            values.put(value.getKey(), value);
            valueSources.put(value.getKey(), segment.getVariantId());
        } else if (component instanceof ActionComponent) {
            actions.add(((ActionComponent) component).getAction());
        }
        return true;
    }
}
