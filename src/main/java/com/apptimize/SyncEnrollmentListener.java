/*
 * Turns both enrollment and unenrollment into the same onChangesApplied notification, whatever the
 * segment or reason.
 */
package com.apptimize;

/**
 * SyncChannel's listener of the user's enrollments: when the user enters or leaves a variant, the
 * editor's view listener hears that the changes in force changed.
 */
final class SyncEnrollmentListener implements EnrollmentObserver {
    final SyncChannel channel;

    /**
     * The marker argument is not kept.
     */
    SyncEnrollmentListener(SyncChannel channel, EmptyHolder marker) {
        this.channel = channel;
    }

    @Override
    public void onEnrolled(VisitableSegment enrollment) {
        changesApplied();
    }

    @Override
    public void onUnenrolled(VisitableSegment enrollment, Apptimize.UnenrollmentReason reason) {
        changesApplied();
    }

    private void changesApplied() {
        // The listener is read once into a local, so a concurrent clear between the null check and
        // the call cannot turn into a null dereference.
        SyncListener listener = channel.listener;
        if (listener != null) {
            listener.onChangesApplied();
        }
    }
}
