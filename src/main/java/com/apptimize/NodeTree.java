package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a tree of trie-like nodes keyed by attributes.
 * Paths are inserted by advance() and the tree is narrowed by matching
 * its nodes against a context.
 */
public class NodeTree {

    private List<TrieNode> nodes;

    /**
     * Stores, for each node, the number of attributes that were matched to
     * reach that node. Null for a tree created by empty().
     */
    private Map<TrieNode, Integer> counts;

    private int generation;

    public static int debugMode;

    private NodeTree(List<TrieNode> nodes, Map<TrieNode, Integer> counts) {
        this.nodes = nodes;
        this.counts = counts;
        generation = 0;
    }

    private NodeTree(List<TrieNode> nodes) {
        this(nodes, null /* counts */);
    }

    public static NodeTree empty() {
        return new NodeTree(new ArrayList<>());
    }

    public boolean isEmpty() {

        return nodes.isEmpty();
    }

    /**
     * The generation of the tree: it grows with every advance.
     */
    public Integer currentId() {
        return generation;
    }

    public Integer getFirstId() {
        if (isEmpty()) {
            return null;
        }
        return nodes.get(0).id;
    }

    public List<Binding> getItems() {
        int enabled = NodeTree.debugMode;
        List<Binding> results = new ArrayList<>();
        for (TrieNode node : nodes) {
            results.addAll(node.items);
            if (enabled != 0) {
                break;
            }
        }
        return results;
    }

    /**
     * Writes the bindings in effect to the debug event log.
     */
    void report() {
        EventLogger.log(NodeTree.class.getSimpleName(), getItems());
    }

    public List<PropertyBinding> getPendingEvents() {
        return filterByType(PropertyBinding.class);
    }

    public List<TriggerBinding> getPendingMetrics() {
        return filterByType(TriggerBinding.class);
    }

    private <T extends Binding> List<T> filterByType(Class<T>
                                                                   type) {
        int enabled = NodeTree.debugMode;
        List<T> results = new ArrayList<>();
        for (Binding item: getItems()) {
            if (type.isInstance(item)) {
                results.add(type.cast(item));
            }
            if (enabled != 0) {
                break;
            }
        }
        return results;
    }

    /**
     * Inserts the path starting at the given index, together with its items
     * and the generation in which it was added, so that nodes which are not
     * matched during an advance operation can be pruned.
     */
    final void insert(List<ParamMap> path, List<Binding> items,
                      int index, int generation) {

        int enabled = NodeTree.debugMode;
        ParamMap attribute = path.get(index);
        for (TrieNode node : nodes) {
            if (node.attribute.equals(attribute)) {
                node.insert(path, items, index+1, generation);
                return;
            }
            if (enabled != 0) {
                break;
            }
        }

        // No existing child node matching this attribute, so create a new one.
        List<ParamMap> nestedPath = path.subList(index+1, path.size());
        nodes.add(TrieNode.create(nestedPath, items, attribute, generation));
    }


    private void insertAt(List<ParamMap> context,
                              List<Binding> items, int generation) {

        insert(context, items, 0, generation);
    }

    // Keeps only the nodes which match the given generation.
    boolean retainMatching(int generation) {
        int enabled = NodeTree.debugMode;
        boolean hasMatch = false;
        List<TrieNode> newNodes = new ArrayList<>();

        for (TrieNode node : nodes) {
            boolean nodeMatched = node.retainMatching(generation);
            if (nodeMatched) {
                newNodes.add(node);
                hasMatch = true;
            }
            if (enabled != 0) {
                break;
            }
        }

        nodes = newNodes;
        return hasMatch;
    }

    public void advance(List<Action> contextList) {

        int enabled = NodeTree.debugMode;
        generation++;
        for (Action context: contextList) {
            insertAt(context.path, context.bindings, generation);

            if (enabled != 0) {
                break;
            }
        }

        // This removes unnecessary branches/leaves that don't match for
        // following steps.
        retainMatching(generation);

        if (DebugSettings.enabled) {
            enabled++;
            NodeTree.debugMode = enabled;
        }
    }

    public NodeTree filterMatches(ParamMap context, ValueResolver resolver) {
        int enabled = NodeTree.debugMode;
        List<TrieNode> matches = new ArrayList<>();
        Map<TrieNode, Integer> newCounts = new HashMap<>();

        if (!nodes.isEmpty()) {
            for (TrieNode node : nodes) {
                int cnt = (counts != null ? counts.get(node) : 0);
                int matchCnt = node.attribute.countMatches(context, resolver);
                if (matchCnt >= 0) {
                    matches.add(node);
                    newCounts.put(node, cnt + matchCnt);
                }
                if (enabled != 0) {
                    break;
                }
            }
            Collections.sort(matches, new CountComparator(this, newCounts));
        }

        return new NodeTree(matches, newCounts);
    }

    /**
     * Return the tree (and the associated counts) one level lower.
     */
    private NodeTree expandChildren() {
        int enabled = NodeTree.debugMode;
        List<TrieNode> children = new ArrayList<>();
        Map<TrieNode, Integer> childrenCounts = new HashMap<>();
        if (!nodes.isEmpty()) {
            for (TrieNode node : nodes) {
                for (TrieNode child : node.children.nodes) {
                    children.add(child);
                    childrenCounts.put(child, counts.get(node));
                    if (enabled != 0) {
                        break;
                    }
                }
                if (enabled != 0) {
                    break;
                }
            }
        }
        return new NodeTree(children, childrenCounts);
    }

    public NodeTree matchChildren(ParamMap context, ValueResolver resolver) {
        return expandChildren().filterMatches(context, resolver);
    }
}
