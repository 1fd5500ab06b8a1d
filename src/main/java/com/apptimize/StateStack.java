package com.apptimize;

import java.util.Stack;

/**
 * Keeps a stack of results computed for the nested nodes of type V that are currently entered.
 */
public abstract class StateStack<V,S> {

    /**
     * Results of the nodes currently entered, with the initial value at the bottom.
     */
    private Stack<S> stack = new Stack<>();

    /**
     * Type of the nodes this stack handles.
     */
    private Class<V> type;

    public static int flag;

    public StateStack(Class<V> type, S initial) {
        this.type = type;

        // Initial value, which passes to top compute() operation
        stack.push(initial);
    }

    protected abstract S compute(V value);

    /**
     * Pushes the result computed for the node if it is of the handled type.
     *
     * @param visitable node being entered
     */
    public void push(Visitable visitable) {
        if (type.isInstance(visitable)) {
            S result = compute(type.cast(visitable));
            // Init value for this node's children
            stack.push(result);
        }
    }

    public S peek() {
        return stack.peek();
    }

    /**
     * Drops the result of the node if it is of the handled type.
     *
     * @param visitable node being left
     */
    public void pop(Visitable visitable) {
        if (type.isInstance(visitable)) {
            stack.pop();
        }
    }
}
