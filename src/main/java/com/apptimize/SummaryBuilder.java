/*
 * A visitor that reads the three filter fields, which must be set for the segment being visited
 * before each visit. It logs one line per segment and accepts every segment.
 */
package com.apptimize;

import java.util.Collection;

/**
 * Logs, for each variant of an experiment, whether the user gets it and why; with a
 * collection given, it also gathers the labels of the variants the user gets.
 */
final class SummaryBuilder extends AcceptAllVisitor {
    static final String TAG = SummaryBuilder.class.getSimpleName();

    private final Collection<String> labels;

    /** Whether the variant being visited is targeted. */
    FeatureStateResolver conditionFilter;
    /** Whether the variant being visited is forced. */
    OverrideFilter overrideFilter;
    /** Whether the user gets the variant being visited. */
    TrackingFilter trackingFilter;

    SummaryBuilder(Collection<String> labels) {
        this.labels = labels;
    }

    @Override
    public boolean visit(VisitableSegment segment) {
        // The logged line holds the label, the tracking decision, the override flag and value
        // joined by a slash, and the condition state.
        boolean gets = trackingFilter.peek();
        ApptimizeLog.verboseForced(TAG, segment.getLabel()
                + " " + gets
                + " " + overrideFilter.isOverriding() + "/" + overrideFilter.overrideValue()
                + " " + conditionFilter.isActive());
        // With a null collection, only the log line is written.
        if (gets && labels != null) {
            labels.add(segment.getLabel());
        }
        // Returning true always lets the walk go on to every variant.
        return true;
    }
}
