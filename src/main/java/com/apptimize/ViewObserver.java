/*
 * Mirrors one Android view as a node of the observer tree. It matches the view's class and index
 * against its parent's state, sends the payloads of the matched bindings, keeps stored property
 * overrides applied, and describes itself and its subtree as JSON. Observers are built top-down:
 * descend refreshes this node, then makes one observer per tracked child, and each of those
 * descends in turn. A child reads its parent's state through source, so a parent assigns its new
 * state before refreshing its children. Property changes come back through onPropertyChanged,
 * which updating and inProgress guard against re-entry.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewObserver implements Observer
{
    /**
     * Filled once when the class loads; the log messages and JSON keys below index into it by
     * position.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Decodes a masked string constant by XOR-ing each character with a rotating mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask index is the position modulo 5, so position 7 takes the case-2 mask;
            // interning lets equal results share one instance.
            switch (index % 5) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Held weakly so the observer never keeps a removed view alive, which is why every reader
     * checks for null.
     */
    private final WeakReference<View> viewRef;

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    // The parent node; replaced by setSource unless locked.
    private Node source;

    // Index of this view within its parent.
    private Integer id;

    private Integer version = null;

    /**
     * The pending metric bindings of the latest applied state, replaced as a whole in applyState
     * and read by the emit methods.
     */
    private List<TriggerBinding> rules = new ArrayList<TriggerBinding>();

    // A flag that's set when we're locked. When locked we stay put and continue observing the path we were.
    private boolean locked = false;

    private List<Observer> children;

    private final ViewObserverContext context;
    final BindingRegistry registry;

    // Property values to keep applied, keyed by their binding factory.
    Map<BindingFactory<?, ?, ?>, Object> overrides;

    // The current state of the whole Node
    NodeTree state;

    // When we touch properties, this is set true. Any properties changed at this time should not be -capture()d.
    boolean updating = false;

    static final String logTag = ViewObserver.class.getSimpleName();
    /**
     * Factories whose change is being handled right now; onPropertyChanged skips them so that a
     * change it causes cannot re-enter.
     */
    private Set<BindingFactory<?, ?, ?>> inProgress = new HashSet<BindingFactory<?, ?, ?>>();
    private final ValueSink valueSink;
    private final UiThreadDispatcher dispatcher;

    /**
     * Starts with an empty state and no children, and nothing is matched until descend or refresh
     * runs; this is why createObserver calls descend right after construction.
     */
    public ViewObserver(View view, Node source, Integer id, ViewObserverContext context)
    {
        viewRef = new WeakReference<View>(view);

        this.source = source;
        this.id = id;
        overrides = new HashMap<BindingFactory<?, ?, ?>, Object>();
        this.context = context;
        registry = context.getRegistry();
        dispatcher = context.getDispatcher();
        valueSink = context.getValueSink();
        children = new ArrayList<Observer>();
        state = NodeTree.empty();
    }

    /**
     * Fix state against a refreshed input source and descend a level.
     */
    @Override
    public void descend()
    {
        // The state must come first, because each child built below matches against this node's
        // state through its source.
        refresh();
        children = collectChildren();
    }

    @Override
    public void setSource(Node newsource, Integer newid) {
        // A locked observer keeps its old parent and index but still recomputes its state.
        if (!locked) {
            source = newsource;
            id = newid;
        }
        refresh();
    }

    @Override
    public void lock() {
        locked = true;
    }

    private NodeTree computeState() {
        View v = viewRef.get();
        // A collected view yields an empty state, which applyState then uses to clear a state that
        // was not empty.
        if (v == null) {
            return NodeTree.empty();
        } else {
            ParamMap binding = createBinding(v);
            // The parent's state is matched against this view's param map (class plus index), and
            // the resolver gets the registry, the view and the stored overrides.
            return source.getState().matchChildren(binding, new ViewValueResolver(registry, v, overrides));
        }
    }

    @Override
    public void refresh() {
        applyState(computeState());
    }

    /**
     * Apply a new state tree, unless both the old and the new state are empty.
     * @param state the new state to apply.
     */
    private void applyState(NodeTree state) {
        // Nothing is done, not even logging or child refresh, when both states are empty; a change
        // from non-empty to empty still goes through, so children and payloads follow it.
        if (this.state.isEmpty() && state.isEmpty()) {
            return;
        }
        EventLogger.logWithStack(strings[16] + id + strings[15] + this.state.getItems().size(), viewRef.get());
        this.state = state;
        // Children refresh before this node sends its own payloads, so the payloads of a subtree
        // go out before those of its root.
        for (final Observer c : children) {
            c.refresh();
        }
        for (final Binding b : this.state.getItems()) {
            // Log and apply all bindings
            EventLogger.log(strings[17], b);
            valueSink.send(b.getPayload());
        }

        // The rules are replaced before the listener is attached, so the emit methods see only the
        // current state's triggers.
        rules = this.state.getPendingMetrics();
        attachListener();
        version = state.getFirstId();
    }

    @Override
    public JSONObject toJson()
    {
        return buildJson();
    }

    protected List<Observer> collectChildren()
    {
        List<Observer> result = new ArrayList<Observer>();
        View view = viewRef.get();
        if (view == null) return result;

        // Only a ViewGroup has children; any other view yields an empty list.
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            int count = v.getChildCount();
            for (int index = 0; index < count; index += 1) {
                View child = v.getChildAt(index);
                // The index passed on is the child's position among all children, counting
                // untracked ones, and createBinding later puts it in the child's param map.
                if (context.shouldTrack(child)) {
                    result.add(context.createObserver(v.getChildAt(index), this, index));
                }
            }
        }

        return result;
    }

    @Override
    public void refreshChildren() {
        List<Observer> oldChildren = children;
        children = collectChildren();

        // Calculate the set of active nodes, and refresh oldChildren against that.
        Set<Node> activeNodes = new HashSet<Node>();
        // createObserver always makes new observers, so this set holds only the new subtree; each
        // old child is released against it, and locked ones are kept because release returns early
        // for them.
        collectNodes(activeNodes);
        for (final Observer c : oldChildren) {
            c.release(false, activeNodes);
        }
    }

    @Override
    public void collectNodes(Set<Node> set)
    {
        for (final Observer n : children) {
            set.add(n);
            n.collectNodes(set);
        }
    }

    @SneakyThrows
    private JSONObject buildJson()
    {
        // Fails unless the dispatcher is running, and @SneakyThrows lets a JSONException escape
        // unchecked.
        dispatcher.assertRunning();
        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        JSONObject json = describeView(view);
        JSONArray childJson = new JSONArray();
        JSONArray propJson = registry.describeProperties(view);
        bindJsonValues(view, propJson);
        // A view with no described properties is only logged; it still appears in the JSON with an
        // empty property array.
        if (propJson.length() == 0) {
            ApptimizeLog.verboseForced(logTag, strings[25] + view.getClass().getName());
        }


        // Add children
        for (Observer c : children) {
            childJson.put(c.toJson());
        }

        json.put(strings[24], childJson);
        json.put(strings[26], propJson);

        return json;
    }

    /**
     * Fill in the value of every property in `jsonProps` for this View,
     * preferring an override where one is stored.
     */
    @SneakyThrows
    private void bindJsonValues(View view,
                                JSONArray jsonProps)
    {
        for (int i = 0; i < jsonProps.length(); i += 1) {
            JSONObject jsonProperty = jsonProps.getJSONObject(i);
            // The property's name selects the factory whose stored override is looked up.
            BindingFactory<?, ?, ?> binding = registry.findBinding(view, jsonProperty.getString(strings[19]));
            Object value;
            // containsKey is used instead of a null check, so an override stored as null is still
            // preferred over the value read from the view.
            if (overrides.containsKey(binding)) {
                value = overrides.get(binding);
            } else {
                value = jsonProperty.get(strings[20]);
            }

            jsonProperty.put(strings[21], value);
        }
    }

    @Override
    public NodeTree getState() {
        return state;
    }

    @Override
    public List<ParamMap> getPath() {
        View view = viewRef.get();
        // A collected view gives an empty path instead of its parent's path.
        if (view == null) {
            return new ArrayList<ParamMap>();
        } else {
            // Relies on the parent returning a list this node may extend. ViewNode starts a new
            // list, so an observer two levels below a ViewNode returns three maps: the screen's,
            // its parent's and its own.
            List<ParamMap> result = source.getPath();
            result.add(createBinding(view));
            return result;
        }
    }

    protected ParamMap createBinding(View view) {
        // The parent type is null and the position is this observer's index, so the third child of
        // its parent gets 2.
        return ViewFinder.buildParams(strings[18], view.getClass(), null, id);
    }

    @SneakyThrows
    private JSONObject describeView(View view) {
        // mix in view coodinates with the translation
        Point delta = ViewGeometry.getOffset(view);
        JSONObject json = new JSONObject();

        // The raw toString is added, quoted as a JSON string, only when that debug flag is set.
        if (ApxPrivate.describeViews) {
            json.put(strings[12], JSONObject.quote(view.toString()));
        }

        // Positions are layout left/top plus rounded translation, so left 100 with translationX
        // 12.6 gives 113; width and height do not include translation.
        json.put(strings[14], view.getLeft() + delta.x);
        json.put(strings[7], view.getClass().getName());
        json.put(strings[5], ParamMap.toJsonArray(getPath()));
        json.put(strings[4], describeEvents(view));
        json.put(strings[11], describeChildren(view));
        json.put(strings[13], view.getWidth());
        json.put(strings[9], view.getTop() + delta.y);
        json.put(strings[10], view.getHeight());
        json.put(strings[8], ViewGeometry.identify(view));

        if(view instanceof ViewGroup) {
            ViewGroup thisGroup = (ViewGroup)view;
            json.put(strings[6], ChildCounter.count(thisGroup));
        }

        return json;
    }


    @SneakyThrows
    private JSONObject describeChildren(View view) {
        return new ChildrenJson(this, view);
    }

    protected JSONArray describeEvents(View view) {
        JSONArray events = new JSONArray();
        if (view.isClickable()) {
            events.put(strings[0]);
        }
        return events;
    }

    @Override
    public void release(boolean isAlive, Set<Node> activeNodes) {
        // A locked observer ignores a release from its parent (isAlive false) and keeps its
        // overrides and children.
        if (locked && !isAlive) return;

        // An observer missing from the active set runs detachAll, which goes through
        // applyOverrides and skips nothing.
        if (!activeNodes.contains(this)) {
            detachAll();
        }

        for (final Observer v : children) {
            v.release(false, activeNodes);
        }
    }

    private void detachAll() {
        // With an empty skip set, every stored override is compared again and posted if it
        // differs.
        applyOverrides(Collections.<BindingFactory<?,?,?>>emptySet());
    }

    /**
     * Re-apply stored property values that differ from the view's current ones,
     * except for the given factories.
     */
    @SneakyThrows
    void applyOverrides( final Collection<? extends BindingFactory> skipFactories )
    {
        dispatcher.assertOnUiThread();

        final View view = viewRef.get();
        if ( view == null ) {
            return;
        }

        // The flag is saved and restored instead of reset to false, so a nested call leaves the
        // flag of an outer update set.
        final boolean originalUpdating = updating;
        updating = true;
        try {
            if (!overrides.isEmpty()) {
                for (Map.Entry<BindingFactory<?, ?, ?>, Object> entry : overrides.entrySet()) {
                    final BindingFactory<?, ?, ?> factory = entry.getKey();

                    if (skipFactories.contains(factory)) {
                        continue;
                    }

                    // Stays true when the comparison throws, so an override whose current value
                    // cannot be read or compared is posted anyway.
                    boolean isDifferent = true;
                    try {
                        isDifferent = !JsonUtils.jsonEquals(factory.getValue( view ), entry.getValue() );
                    } catch (InvalidDataException e) {
                        ApptimizeLog.warning(logTag, strings[1] + factory.getName(), e);
                    } catch (JSONException e) {
                        ApptimizeLog.warning(logTag, strings[2] + factory.getName(), e);
                    }

                    if (isDifferent) {
                        final BindingFactory<?, ?, ?> binding = factory;
                        final Object override = entry.getValue();
                        // Each differing override is applied through its own posted task, not
                        // inside this loop.
                        dispatcher.post( view, new PropertyApplyTask( this, binding, view, override ) );
                    }
                }
            }
        } finally {
            updating = originalUpdating;
        }
    }

    /**
     * Schedule a task for an overridden property. Must be called from the main thread.
     * @param binding The property binding.
     */
    private void applyProperty(BindingFactory binding) {
        if (!DeviceUtils.isOnMainThread()) {
            throw new IllegalStateException(strings[3]);
        }
        // Only overridden properties are captured; a change to any other property does nothing
        // here.
        if (!overrides.containsKey(binding)) {
            return;
        }

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        // Handed to runGuarded instead of posted, unlike the apply and refresher tasks in this
        // class.
        dispatcher.runGuarded( new PropertyCaptureTask( this, binding, view ) );
    }

    /**
     * Add a handler for changed property values.
     */
    private void attachListener()
    {
        final View view = viewRef.get();
        if (view == null) return;

        // Posts a new refresher for the view each time a state is applied; a collected view gets
        // none.
        dispatcher.postSafely( view, new ViewPropertyRefresher( this, view ) );
    }

    @Override
    public void onPropertyChanged(BindingFactory binding, Method method) {
        // A change made while this observer is updating, or while the same factory is already
        // being handled, is dropped so that it cannot loop.
        if (updating || inProgress.contains(binding)) return;
        try {
            // Added inside the try so the finally always removes it, even when applyProperty
            // throws off the main thread.
            inProgress.add(binding);
            if (ApxPrivate.logPropertyCalls) {
                MethodLogger.log(binding, method);
            }
            // The capture runs before refresh, so refresh matches against whatever the capture
            // left in overrides.
            applyProperty(binding);
            refresh();
        } finally {
            inProgress.remove(binding);
        }
    }

    @Override
    public void emitPrimaryRules() {
        for (final TriggerBinding r : rules) {
            // Sends only the rules whose trigger equals this table entry; emitSecondaryRules does
            // the same for a different entry.
            if (r.getTrigger().equals(strings[23])) {
                valueSink.send(r.getPayload());
            }
        }
    }

    @Override
    public void emitSecondaryRules() {
        for (final TriggerBinding r : rules) {
            if (r.getTrigger().equals(strings[22])) {
                valueSink.send(r.getPayload());
            }
        }
    }
}
