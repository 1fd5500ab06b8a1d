/*
 * Named marker whose toString returns the name, so it prints directly in log text.
 */
package com.apptimize;

/**
 * The call site that a {@link TimingRecord} measures: its name.
 */
final class CallSite {
    final String name;

    CallSite(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
