/*
 * Holds one timestamped, labelled set of slots with hit and error counts, tied to the DebugHooks
 * instance that created it.
 */
package com.apptimize;

class ChunkBucket {
    long timestamp;
    int hits;
    int errors;
    ChunkSlot[] slots;
    String label;
    final DebugHooks owner;
    
    ChunkBucket(final DebugHooks owner, final long timestamp, final String label) {
        this.owner = owner;
        this.hits = 0;
        this.errors = 0;
        // The array length comes from DebugHooks.slotCount at construction time, and every slot
        // starts out null.
        this.slots = new ChunkSlot[DebugHooks.slotCount];
        this.timestamp = timestamp;
        this.label = label;
    }
    
    @Override
    public String toString() {
        // Prints only the timestamp, hits and errors, separated by spaces, for example "5 3 1".
        return this.timestamp + " " + this.hits + " " + this.errors;
    }
}
