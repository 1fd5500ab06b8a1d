/*
 * Forwards each enrollment observer event to an EnrollmentManager, passing the segment and the
 * unenrollment reason through unchanged.
 */
package com.apptimize;

class EnrollmentListener implements EnrollmentObserver
{
    /**
     * This manager receives every forwarded event and is set once at construction.
     */
    final EnrollmentManager manager;
    
    EnrollmentListener(final EnrollmentManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void onEnrolled(final VisitableSegment enrollment) {
        this.manager.notifyEnrolled(enrollment);
    }
    
    @Override
    public void onUnenrolled(final VisitableSegment enrollment, final Apptimize.UnenrollmentReason unenrollmentReason) {
        this.manager.notifyUnenrolled(enrollment, unenrollmentReason);
    }
}
