/*
 * Sorts trie nodes by their count in the supplied map, highest first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders tree nodes by the number of attributes matched to reach them, most first.
 */
class CountComparator implements Comparator<TrieNode> {
    private final Map<TrieNode, Integer> counts;

    CountComparator(NodeTree tree, Map<TrieNode, Integer> counts) {
        this.counts = counts;
    }

    @Override
    public int compare(TrieNode a, TrieNode b) {
        // Comparing b before a reverses the natural order, so counts 3 and 1 sort as 3 then 1.
        // Every compared node must be in the map, or unboxing a null throws NullPointerException.
        return Integer.compare(counts.get(b), counts.get(a));
    }
}
