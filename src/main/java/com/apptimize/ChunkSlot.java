package com.apptimize;

/**
 * One slot of a {@link ChunkBucket}: the hits and errors counted in it.
 */
final class ChunkSlot {
}
