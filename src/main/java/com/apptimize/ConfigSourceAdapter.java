package com.apptimize;

public class ConfigSourceAdapter implements TagListener {

    final EnrollmentManager enrollmentManager;

    public ConfigSourceAdapter(EnrollmentManager enrollmentManager) {
        this.enrollmentManager = enrollmentManager;
    }

    @Override
    public RuleContext getConfig() {
        return enrollmentManager.getCurrentConfig();
    }
}
