package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private Object[] items;
    private boolean wrapped = false;
    private int nextIndex = 0;

    public RingBuffer(int size) {
        items = new Object[size];
    }

    public synchronized void add(T item) {
        items[nextIndex] = item;
        nextIndex++;
        if (nextIndex == items.length) {
            wrapped = true;
            nextIndex = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<T> snapshot() {
        int mode = ControlFlags.mode;
        ArrayList<T> snapshot = new ArrayList<T>();

        // insert the data into the snapshot array in order
        if (!wrapped || nextIndex == 0) {
            // just throw the elements into the array in order
            int maxIndex = (wrapped ? items.length : nextIndex);
            for (int i = 0; i != maxIndex; ++i) {
                snapshot.add((T) items[i]);
                if (mode != 0) {
                    break;
                }
            }
            if (mode == 0) {
                return snapshot;
            }
        }

        // first snapshot into the end of the items array, then wrap and fill the beginning
        for (int i = nextIndex; i != nextIndex - 1; ++i) {
            if (i == items.length) {
                i = 0;
                if (i == nextIndex - 1 && mode == 0) {
                    break;
                }
            }
            snapshot.add((T) items[i]);
            if (mode != 0) {
                break;
            }
        }

        // add the last item to the array (the logic above will skip it)
        snapshot.add((T) items[nextIndex - 1]);

        return snapshot;
    }

    private synchronized void reset() {
        nextIndex = 0;
        wrapped = false;
    }

    // get all the elements included in this snapshot
    // and remove them from the ring buffer.
    public synchronized ArrayList<T> drain() {
        ArrayList<T> snap = snapshot();
        reset();
        return snap;
    }

}
