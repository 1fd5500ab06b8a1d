/*
 * Serves as the root node that the observers of one screen read from. Its state is the shared tree
 * filtered by the screen's parameter map, and the ViewObserver made for its root view matches its
 * own children against that state. update and apply recompute the state and then post a
 * NodeUpdateTask, so the observer tree catches up on the UI thread. The root view is held weakly,
 * and once it is collected the state is empty.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The root of the tracked views of one screen (an activity, a fragment or a bound object):
 * matches the changes of the tree against the screen's parameters and keeps the observer of
 * the screen's root view.
 */
public class ViewNode implements Node, NodeUpdater {
    private ParamMap params;
    private final WeakReference<View> rootView;
    private final ViewObserverContext holder;
    private NodeTree state;
    private Observer observer;

    private ViewNode(ParamMap params, View rootView, NodeTree tree, ViewObserverContext holder) {
        this.params = params;
        this.rootView = new WeakReference<View>(rootView);
        this.holder = holder;
        // The state is matched before the observer is created, because createObserver descends at
        // once and the observers below read this state through getState.
        this.state = match(tree);
        // An untracked (null) root gets no observer, and toJson then returns an empty object.
        if (holder.shouldTrack(rootView)) {
            observer = holder.createObserver(rootView, this, 0);
        }
    }

    static ViewNode forActivity(Activity activity, NodeTree tree, ViewObserverContext holder) {
        // Activity screens use the decor view as root and carry no parent class.
        return new ViewNode(ViewFinder.find(ViewTracker.stringTable[5], activity.getClass(), null),
                activity.getWindow().getDecorView(), tree, holder);
    }

    static ViewNode forFragment(FragmentRef fragment, Activity activity, View root, NodeTree tree, ViewObserverContext holder) {
        // Fragment params give the holding activity's class as parent.
        return new ViewNode(ViewFinder.find(ViewTracker.stringTable[1], fragment.get().getClass(), activity.getClass()),
                root, tree, holder);
    }

    static ViewNode forObject(Object object, View hostView, Integer tag, NodeTree tree, ViewObserverContext holder) {
        // Bound objects carry the tag as position, so two items of one class differ by it.
        return new ViewNode(ViewFinder.buildParams(ViewTracker.stringTable[0], object.getClass(), null, tag),
                hostView, tree, holder);
    }

    private NodeTree match(NodeTree tree) {
        View view = rootView.get();
        if (view == null) {
            return NodeTree.empty();
        }
        // Matches with an empty override map, unlike ViewObserver, which passes its own.
        return tree.filterMatches(params, new ViewValueResolver(holder.getRegistry(), view,
                Collections.<BindingFactory<?, ?, ?>, Object>emptyMap()));
    }

    @Override
    public NodeTree getState() {
        return state;
    }

    @Override
    public List<ParamMap> getPath() {
        // Builds a new one-element list on each call, which the observers below extend with their
        // own maps.
        List<ParamMap> path = new ArrayList<ParamMap>();
        path.add(params);
        return path;
    }

    public JSONObject toJson() {
        return observer == null ? new JSONObject() : observer.toJson();
    }

    /**
     * Matches the screen against the tree again and brings every observer below up to date.
     */
    public void update(NodeTree tree) {
        state = match(tree);
        View view = rootView.get();
        if (observer != null && view != null) {
            // Posted only when there is an observer and the view is alive; the state is replaced
            // either way.
            holder.getDispatcher().postSafely(view, new NodeUpdateTask(this, observer));
        }
    }

    /**
     * Takes new parameters for the screen (a pager showing it at another position) and updates.
     */
    void apply(ParamMap params, NodeTree tree) {
        this.params = params;
        update(tree);
    }
}
