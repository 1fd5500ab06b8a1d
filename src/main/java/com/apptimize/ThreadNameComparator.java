/*
 * Orders threads by the names ThreadListing.threadName returns, using String natural ordering.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadNameComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread one, Thread other) {
        return ThreadListing.threadName(one).compareTo(ThreadListing.threadName(other));
    }
}
