package com.apptimize;

/**
 * The call site that a {@link TimingRecord} measures: its name.
 */
final class ConfigHolder {
    final String name;

    ConfigHolder(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
