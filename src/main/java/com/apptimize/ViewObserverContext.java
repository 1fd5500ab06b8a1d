/*
 * Holds what every ViewObserver of a tracker shares: observers get the registry, dispatcher and
 * value sink from here. createObserver is the one place that builds an observer, records it by
 * view and descends it. The observer map and the item selector map hold their keys weakly, so
 * collected views and items drop out, and both maps are used under a lock.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the view observers share: the property registry, the UI-thread dispatcher, the sink for
 * applied bindings, the observer of each view, the pager listeners and the item selectors.
 */
public class ViewObserverContext {
    private final BindingRegistry registry;
    private final UiThreadDispatcher dispatcher;
    private final ValueSink valueSink;
    /**
     * Weak keys: an entry goes away once its view is collected, with no explicit removal.
     */
    private final Map<View, Observer> observers = new WeakHashMap<View, Observer>();
    private final PageTracker pageTracker = new PageTracker();
    private final ItemSelectors viewResolver = new ItemSelectors();

    public ViewObserverContext(ClassLoader loader, BindingRegistry registry, UiThreadDispatcher dispatcher,
            ValueSink valueSink, AgentContext context) {
        this.registry = registry;
        this.dispatcher = dispatcher;
        this.valueSink = valueSink;
    }

    public BindingRegistry getRegistry() {
        return registry;
    }

    public UiThreadDispatcher getDispatcher() {
        return dispatcher;
    }

    public ValueSink getValueSink() {
        return valueSink;
    }

    /**
     * Every non-null view is tracked, so collectChildren skips only null children.
     */
    public boolean shouldTrack(View view) {
        return view != null;
    }

    /**
     * Creates the observer of a view below the given parent and builds the observers below it.
     */
    public Observer createObserver(View view, Node parent, int index) {
        // Recorded before descend runs, so a lookup by view while the subtree is being built
        // already finds it; descend then builds every tracked observer below it.
        ViewObserver observer = new ViewObserver(view, parent, index, this);
        synchronized (observers) {
            // A later call for the same view replaces the earlier observer in the map.
            observers.put(view, observer);
        }
        observer.descend();
        return observer;
    }

    Observer observerFor(View view) {
        synchronized (observers) {
            return observers.get(view);
        }
    }

    public PageTracker getPageTracker() {
        return pageTracker;
    }

    public ViewResolver getViewResolver() {
        return viewResolver;
    }

    /**
     * The listeners of page selections in the app's pagers.
     */
    public static class PageTracker {
        private final List<PagerCallback> listeners = new ArrayList<PagerCallback>();

        public synchronized void addListener(PagerCallback listener) {
            listeners.add(listener);
        }
    }

    /**
     * Gives each bound item a number that stays the same while the item lives.
     */
    static class ItemSelectors implements ViewResolver {
        private final Map<Object, Integer> selectors = new WeakHashMap<Object, Integer>();
        private int next = 0;

        @Override
        public synchronized Integer getSelector(Object item) {
            // Numbers start at 0 and follow the order of first requests, so items A, B, A get 0,
            // 1, 0; next only grows, so a collected item's number is never handed out again.
            Integer selector = selectors.get(item);
            if (selector == null) {
                selector = next++;
                selectors.put(item, selector);
            }
            return selector;
        }
    }
}
