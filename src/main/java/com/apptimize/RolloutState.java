/*
 * For example, TESTING is stored as 3 and reaches 0.05 of devices, ACTIVE is stored as 4 and
 * reaches 0.5, and ENABLED reaches all of them (1.0). UNKNOWN, PENDING and DISABLED reach none.
 */
package com.apptimize;

/**
 * The states of the staged rollout that {@link RolloutManager} decides. Each has the number it
 * is stored under and the share of devices (by their id) that a rollout to it reaches.
 */
enum RolloutState {
    UNKNOWN(-1, 0.0),
    PENDING(0, 0.0),
    DISABLED(1, 0.0),
    ENABLED(2, 1.0),
    TESTING(3, 0.05),
    ACTIVE(4, 0.5);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
