package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {
    static final String className = ViewTracker.class.getSimpleName();

    final EnrollmentManager enrollmentManager;
    final ViewObserverContext observerContext;
    final ScreenshotManager screenshotManager;

    final UiThreadDispatcher scheduler;

    private final KeyedCache<Activity> activityCache = new KeyedCache<Activity>(true);
    final KeyedCache<Object> objectCache = new KeyedCache<Object>(true);
    KeyedCache<FragmentRef> fragmentCache = new KeyedCache<FragmentRef>(false);

    final Map<Object, Boolean> trackedObjects = new WeakHashMap<Object, Boolean>();

    private final ValueSink valueSink;

    private EventDispatcher eventDispatcher;

    private BindingRegistry registry;

    NodeTree changeTree = NodeTree.empty();

    private ViewSyncListener syncListener = null;

    final boolean enabled;

    ImageLoader imageLoader;
    public static int debugFlag = 0;

    private static void initializeModules(BindingRegistry registry, ImageLoader imageLoader) {
        final Resources resources = imageLoader.getResources();
        ResourceRegistrar.register(registry, resources);
        DrawableRegistrar.register(registry, resources, imageLoader);
        SearchViewRegistrar.register(registry);
        ViewRegistrar.register(registry);
        ProgressBarBindings.register(registry);
        LayoutRegistrar.register(registry);
        ControlRegistrar.register(registry);
        ContainerRegistrar.register(registry);
        InputRegistrar.register(registry);
        AdapterViewRegistrar.register(registry);
        NumberPickerRegistrar.register(registry);
        ImageRegistrar.register(registry, imageLoader);
    }

    public ViewTracker(ClassLoader loader, ListenerRegistry listeners, SyncChannel syncChannel, AgentContext appContext, final EnrollmentManager enrollmentManager, UiThreadDispatcher scheduler, ImageLoader imageLoader, boolean enabled) {
        this.scheduler = scheduler;
        eventDispatcher = new EventDispatcher(scheduler, appContext);
        eventDispatcher.setListener(new FragmentEventAdapter(this));
        registry = new BindingRegistry();
        this.imageLoader = imageLoader;
        this.enrollmentManager = enrollmentManager;
        valueSink = new ValueSink(this);
        observerContext = new ViewObserverContext(loader, registry, scheduler, valueSink, appContext);
        this.enabled = enabled;
        registry.attach(observerContext);
        initializeModules(registry, this.imageLoader);
        screenshotManager = new ScreenshotManager(this, syncChannel, appContext, scheduler);
        if (listeners != null) {
            listeners.setConfigListener(new ActivityLifecycleAdapter(this, null));
        }
        if (syncChannel != null) {
            syncChannel.setListener(getResolver());
        }
        imageLoader.setListener(screenshotManager);

        if (enrollmentManager.getCurrent() != null) {
            queueLayout(false);
        }
        enrollmentManager.addCallback(new WysiwygDisableCallback(this));
        if (DebugLog.isSetupComplete()) {
            if (listeners != null) {
                listeners.setEventListener(new ElementEventAdapter(this));
            }
            this.observerContext.getPageTracker().addListener(new PageSelectionListener(this));
        }
        if (debugFlag != 0) {
            AsyncTask.toggled = !AsyncTask.toggled;
        }
    }

    void queueLayout(final boolean force) {
        scheduler.runGuarded(new LayoutApplyTask(this, force));
    }

    public JSONArray buildViewJson(Activity activity) {
        scheduler.checkActivity(activity);
        scheduler.assertRunning();

        final JSONArray views = new JSONArray();
        if (!shouldTrack(activity)) {
            return views;
        }

        views.put(getActivityViewer(activity).toJson());

        for (ViewNode node : fragmentCache.values()) {
            views.put(node.toJson());
            if (debugFlag != 0)
                break;
        }

        return views;
    }

    final ViewNode getActivityViewer(Activity activity) {
        scheduler.checkActivity(activity);
        scheduler.assertRunning();
        ViewNode viewer = activityCache.get(activity);
        if (viewer != null) {
            return viewer;
        }

        viewer = ViewNode.forActivity(activity, changeTree, observerContext);
        activityCache.put(activity, viewer);
        return viewer;
    }

    ViewNode getFragmentViewer(Activity rootActivity, FragmentRef fragment, View fragmentRoot) {
        scheduler.assertRunning();
        ViewNode viewer = fragmentCache.get(fragment);
        if (viewer != null) {
            return viewer;
        }

        viewer = ViewNode.forFragment(fragment, rootActivity, fragmentRoot, changeTree, observerContext);
        fragmentCache.put(fragment, viewer);
        return viewer;
    }

    final ViewNode getObjectViewer(Object object, View hostView, Integer tag) {
        scheduler.assertRunning();
        ViewNode viewer = objectCache.get(object);
        if (viewer != null) {
            return viewer;
        }

        viewer = ViewNode.forObject(object, hostView, tag, changeTree, observerContext);
        objectCache.put(object, viewer);
        return viewer;
    }

    final List<ParamMap> getActivityEvents(Activity activity) {
        scheduler.checkActivity(activity);
        scheduler.assertRunning();
        List<ParamMap> events = activityCache.getList(activity);
        if (events != null) {
            return events;
        }
        events = new ComponentList(this, ViewFinder.find(stringTable[5], activity.getClass(), null));
        activityCache.putList(activity, events);
        return events;
    }

    List<ParamMap> getFragmentEvents(Activity parent, FragmentRef fragment) {
        scheduler.assertRunning();
        List<ParamMap> events = fragmentCache.getList(fragment);
        if (events != null) {
            return events;
        }

        events = new ComponentList(this, ViewFinder.find(stringTable[1], fragment.get().getClass(), parent.getClass()));
        fragmentCache.putList(fragment, events);
        return events;
    }

    List<ParamMap> getObjectEvents(Object object, Integer tag) {
        scheduler.assertRunning();
        List<ParamMap> events = objectCache.getList(object);
        if (events != null) {
            return events;
        }

        events = new ComponentList(this, ViewFinder.buildParams(stringTable[0], object.getClass(), null, tag));
        objectCache.putList(object, events);
        return events;
    }

    public List<Object> getTrackedObjects() {
        List<Object> tracked = new ArrayList<Object>();
        for (FragmentRef fragment : fragmentCache.keys()) {
            tracked.add(fragment.get());
            if (debugFlag != 0)
                break;
        }
        return tracked;
    }

    final List<ViewNode> getAllViewers() {
        final List<ViewNode> locatables = new ArrayList<ViewNode>();
        locatables.addAll(activityCache.values());
        locatables.addAll(fragmentCache.values());
        locatables.addAll(objectCache.values());
        return locatables;
    }

    final void reset() {
        scheduler.assertOnUiThread();
        queueLayout(true);
    }

    final void scheduleLayout() {
        scheduler.dispatch(new DeferredRefreshTask(this));
    }

    void applyViewTree(Activity activity, JSONObject layoutJson) {
        scheduler.checkActivity(activity);
        scheduler.assertRunning();
        screenshotManager.setScreenId(layoutJson.optString(stringTable[2]));
        try {
            JSONArray array = layoutJson.getJSONArray(stringTable[3]);
            List<Action> actions = Action.fromJsonArray(array);
            final Integer identifier = changeTree.currentId();
            imageLoader.load(actions, new StyleApplyTask(this, identifier, actions));
        } catch (JSONException e) {
            ApptimizeLog.infoForced(className, stringTable[4], e);
        }

        screenshotManager.requestUpdate();
    }

    void applyJson(JSONObject layoutJson) {
        screenshotManager.loadJson(layoutJson);
    }

    void attachListeners(final ViewNode node, View rootView) {
        scheduler.assertRunning();
        ViewTreeObserver observer = rootView.getViewTreeObserver();

        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollChangedHandler(this));
        }


        if (node != null) {
            node.update(changeTree);
        }

        screenshotManager.requestUpdate();
    }

    /**
     * The tree of the changes in effect.
     */
    NodeTree getCurrentState() {
        return changeTree;
    }

    final void notifyChanged() {
        screenshotManager.requestUpdate();
    }

    void registerActivity(Activity activity) {
        scheduler.onResume(activity);

        scheduler.runGuarded(new RegisterActivityTask(this));
    }


    final void unregisterActivity(Activity activity) {
        List<ParamMap> views = activityCache.getList(activity);

        if (views != null) {
            enrollmentManager.unregisterEvents(views);
        }
    }

    final void onActivityStopped(Activity activity) {
        scheduler.onPause(activity);
    }

    void trackObject(final Object fragment, Activity activity) {
        trackedObjects.put(fragment, shouldTrack(activity));
    }

    void sendObjectViews(final Object fragment) {
        List<ParamMap> events = objectCache.getList(fragment);
        if (events != null) {
            enrollmentManager.registerEvents(events);
        }
    }

    void queueObjectView(Object object, View view, Integer tag) {
        scheduler.dispatch(new FragmentRefreshTask(this, object, view, tag));
    }

    void removeObjectViews(Object fragment) {
        List<ParamMap> events = objectCache.getList(fragment);
        if (events != null) {
            enrollmentManager.unregisterEvents(events);
        }
    }

    void onFragmentViewCreated(final FragmentRef fragment, View rootView) {
        scheduler.runGuarded(new FragmentViewCreatedTask(this, fragment, rootView));
    }

    void removeFragment(final FragmentRef fragment) {
        List<ParamMap> events = fragmentCache.getList(fragment);
        if (events != null) {
            enrollmentManager.unregisterEvents(events);
        }

        scheduler.runGuarded(new FragmentRemovedTask(this, fragment));
    }

    boolean shouldTrack(Activity activity) {
        return !enabled || DeviceUtils.isExplicitlyEnabled(activity);
    }

    public SyncListener getResolver() {
        if (syncListener == null) {
            syncListener = new ViewSyncListener(this);
        }
        return syncListener;
    }

    static final String[] stringTable = new String[] { "\n\f{X8\u000f\u000eZ?n4\n#=S`x$\ti/(.\u001f;#H>(v#\u0018\u0001=\u0005E1\u0015r\u001a\u000f!\u001cP[\u0000:\n\u001b-t7/\u0003\f>V`\u0018\u0010;o\b \u0015\u0000r2:%\u0012Fv5T\"v\u0017M  67n", "\u0013wo~\u001b@\u0004\u0013b5F\n/qd\b\f\u0004\u0013?\u0005\u0018j*u{\u0010\u0013pL", "bqs5\u000e\u0006k\u0001va\u0004D/Y", "\t;\u0001/!", "bqm4\u0010@$!l<\u0007Us?k>\u0015\u0010=~", "\u0017*\u0016|\u0014\u001fr+", ";\u0019p.=\u000ek6)a\u001eZ\u0014\u0007" };
}
