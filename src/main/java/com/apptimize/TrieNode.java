/*
 * Builds a trie over attribute paths. create makes a node and inserts the path from index zero,
 * and insert handles one level per call. At the path's end insert adds the bindings here;
 * otherwise it hands the rest of the path to children. Generations let a new advance replace stale
 * bindings lazily. retainMatching reports whether the node was reached in the given generation and
 * prunes its children when it was.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One node of a {@link NodeTree}: the attribute a view must match at this level, the bindings of
 * the changes whose path ends here and the nodes of the next level. The generation tells in which
 * advance the node was last reached, so that nodes no change reaches any more can be pruned.
 */
final class TrieNode {
    private static final AtomicInteger nextId = new AtomicInteger();

    final Integer id;
    final ParamMap attribute;
    final List<Binding> items = new ArrayList<Binding>();
    final NodeTree children = NodeTree.empty();
    private int generation;

    private TrieNode(ParamMap attribute, int generation) {
        // Ids come from one static counter, so each node gets a distinct number across all trees.
        this.id = nextId.incrementAndGet();
        this.attribute = attribute;
        this.generation = generation;
    }

    static TrieNode create(List<ParamMap> nestedPath, List<Binding> items, ParamMap attribute, int generation) {
        TrieNode node = new TrieNode(attribute, generation);
        node.insert(nestedPath, items, 0, generation);
        return node;
    }

    void insert(List<ParamMap> path, List<Binding> newItems, int index, int generation) {
        if (this.generation != generation) {
            // Reached again by a later advance: the bindings of earlier ones are gone.
            items.clear();
            this.generation = generation;
        }
        // When index has reached the path's length, the bindings belong to this node. For an empty
        // path, create therefore puts them directly on the new node.
        if (index >= path.size()) {
            items.addAll(newItems);
        } else {
            children.insert(path, newItems, index, generation);
        }
    }

    boolean retainMatching(int generation) {
        // A false return tells the caller the node was not reached in this generation; its
        // children are then left as they are.
        if (this.generation != generation) {
            return false;
        }
        children.retainMatching(generation);
        return true;
    }
}
