package com.apptimize;

class EnrollmentListener implements EnrollmentObserver
{
    final EnrollmentManager manager;
    
    EnrollmentListener(final EnrollmentManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void onEnrolled(final Enrollment enrollment) {
        EnrollmentManager.access$700(this.manager, enrollment);
    }
    
    @Override
    public void onUnenrolled(final Enrollment enrollment, final Apptimize.UnenrollmentReason unenrollmentReason) {
        EnrollmentManager.access$800(this.manager, enrollment, unenrollmentReason);
    }
}
