/*
 * Two callbacks: onEnrolled takes the segment that was entered, and onUnenrolled also takes the
 * reason it was left.
 */
package com.apptimize;

/**
 * Hears when the user enters or leaves a variant (EnrollmentManager.addListener).
 */
interface EnrollmentObserver {
    void onEnrolled(VisitableSegment enrollment);

    void onUnenrolled(VisitableSegment enrollment, Apptimize.UnenrollmentReason reason);
}
