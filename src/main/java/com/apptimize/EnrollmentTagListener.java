/*
 * Adapts the enrollment manager to TagListener by returning the manager's current rule context as
 * the tag configuration each time it is asked.
 */
package com.apptimize;

public class EnrollmentTagListener implements TagListener {

    final EnrollmentManager enrollmentManager;

    public EnrollmentTagListener(EnrollmentManager enrollmentManager) {
        this.enrollmentManager = enrollmentManager;
    }

    @Override
    public RuleContext getConfig() {
        return enrollmentManager.getCurrentConfig();
    }
}
