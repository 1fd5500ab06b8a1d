/*
 * Holds one timing measurement: start, end and elapsed values plus the CallSite that owns it.
 */
package com.apptimize;

class TimingRecord {
    public long start;
    public long end;
    public long elapsed;
    final CallSite owner;

    TimingRecord(CallSite callsite, long startTime, long endTime, long timeElapsed) {
        owner = callsite;
        start = startTime;
        end = endTime;
        elapsed = timeElapsed;
    }
}
