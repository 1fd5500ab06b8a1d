/*
 * Loads the images that action bindings refer to before the actions run, and keeps the decoded
 * drawables in memory keyed by URI. Binding values of supported types pass through per-type
 * converters that feed one shared URI collector. The collected URIs are then fetched by scheme:
 * either through the screenshot listener, which answers later via handleResponse, or through the
 * bitmap loader, which reports back via onBitmapLoaded. Each request batch gets a new sequence
 * number, and its callback is flushed on the UI dispatcher only once the batch's pending set is
 * empty and that number is still the latest.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements ConfigObserver, StoredState {

    /**
     * Table looked up by index for log text, JSON keys, URI schemes and the data-URI prefix;
     * filled once in the static initializer.
     */
    private static final String[] strings;

    static final String logTag;

    /**
     * Unmodifiable view used both by isSupportedType and by the constructor to pick which binding
     * types get a converter.
     */
    private static final Set<String> supportedTypes;

    /**
     * Counts constructions made while AsyncTask.debugEnabled is set.
     */
    public static int flowState;

    static {
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Each entry is unmasked and interned in place, so the array keeps the same indexes as the
        // masked source.
        String[] $ = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            $[index] = unmask(masked[index]);
        }

        strings = $;
        logTag = ImageLoader.class.getSimpleName();
        supportedTypes = Collections.unmodifiableSet(new ImageValueTypes());
    }

    // Reverses the XOR masking applied to the string table.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters by position, and applying XOR twice with the
            // same mask restores the input.
            switch (index % 5) {
                case 0:
                    mask = 28;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public static boolean isSupportedType(String type) {
        return supportedTypes.contains(type);
    }

    StateReplicator replicator;
    FallbackLoader fallbackLoader;
    private final Context appContext;
    private Map<String, ConverterSerializer> variableTypes;
    private final UiThreadDispatcher taskQueue;
    /**
     * Holds strong references to every stored drawable; uriByDrawable maps back from drawable to
     * URI and uses weak keys.
     */
    Map<URI, Drawable> bitmapCache = new HashMap<>();
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<>();
    /**
     * URIs of the current batch that have not been stored yet; cleared when each new batch starts.
     */
    private Set<URI> pendingUris = new HashSet<>();
    /**
     * Records the batch sequence in which a URI was sent to the listener, so handleResponse can
     * route the reply to the right batch.
     */
    private Map<URI, Integer> requestIds = new HashMap<>();
    private int loadSequence;
    private UriCollector uriCollector;
    /**
     * Concurrent because loader callbacks may read it off the synchronized paths; it is keyed by
     * batch sequence.
     */
    Map<Integer, List<AsyncTask>> pendingCallbacks = new ConcurrentHashMap<>();
    final BitmapLoader bitmapLoader;
    ScreenshotManager listener;
    final DiskCache diskCache = new DiskCache(this);
    final AgentContext environment;


    public ImageLoader(Context context, UiThreadDispatcher queue, ExecutorService requestDispatcher,
            LoaderConfig config, AgentContext environment) {

        // The application context is kept instead of the caller's context so the loader does not
        // hold a shorter-lived one.
        this.appContext = context.getApplicationContext();
        this.taskQueue = queue;
        this.loadSequence = 0;
        this.environment = environment;

        // Each builder binds a string key to a String-taking method of this class. If the method
        // lookup throws, the error is only logged and both fields may stay null.
        try {
            replicator = new ReplicatorBuilder(this)
                    .bind(strings[5], ImageLoader.class.getDeclaredMethod(
                            "", String.class))
                    .build(environment.getWorker());
            fallbackLoader = new DeferredBinder(this)
                    .bind(strings[4], ImageLoader.class
                            .getDeclaredMethod("", String.class)
                    ).build(environment.getWorker());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorForced(logTag, strings[3], e);
        }
        bitmapLoader = new BitmapLoader(new FetchCallbacks(this), context,
                requestDispatcher, config, diskCache);
        uriCollector = new UriCollector(this);

        // Every supported type gets its own converter, and all of them share uriCollector, so
        // converting any value adds its URIs to one collection.
        variableTypes = new HashMap<>();
        for (String specialType : supportedTypes) {
            variableTypes.put(specialType, ConverterSerializer.createWithAll(uriCollector));
        }
        if (AsyncTask.debugEnabled) {
            flowState++;
        }
    }

    public Resources getResources() {
        return appContext.getResources();
    }


    public void setListener(ScreenshotManager listener) {
        this.listener = listener;
    }

    /**
     * The StoredState hooks are inert here: the hash is fixed at 0 and the other three do nothing.
     */
    @Override
    public long getStateHash() {
        return 0;
    }

    @Override
    public void load() {

    }

    @Override
    public void schedule() {

    }

    @Override
    public void reportHash() {

    }

    /**
     * Casts only after an isInstance check. A mismatch is reported as a JSONException, which
     * resolveUris treats as the signal to try the nested-type converter.
     */
    private static <S, T> void applyJsonValue(Converter<S, T> converter, Object value)
            throws JSONException, InvalidDataException {
        ApptimizeLog.debugLocal(logTag, strings[27] + converter + strings[25] + value);
        if (converter.getType().isInstance(value)) {
            converter.fromJson(converter.getType().cast(value));
        } else {
            throw new JSONException(strings[26] + value);
        }
    }

    /**
     * Resets the shared collector first, so the result holds only URIs from these actions.
     * Bindings that are not PropertyBinding, or whose type has no converter, are skipped. A
     * failing binding is logged and the loop goes on.
     */
    private synchronized List<URI> resolveUris(List<Action> actions) {
        List<Binding> bindings = Action.getBindings(actions);
        uriCollector.reset();

        for (Binding binding : bindings) {
            try {
                if (binding instanceof PropertyBinding) {
                    PropertyBinding propertyBinding = (PropertyBinding) binding;

                    if (variableTypes.containsKey(propertyBinding.getType())) {
                        ConverterSerializer varConverter = variableTypes
                                .get(propertyBinding.getType());
                        try {
                            applyJsonValue(varConverter, propertyBinding.getValue());
                        } catch (JSONException parseTypedException) {
                            @SuppressWarnings("unchecked")
                            Converter<?, Void> converter = (Converter) varConverter
                                    .getSerializer(propertyBinding.getNestedType());
                            if (converter != null) {
                                applyJsonValue(converter, propertyBinding.getValue());
                            } else {
                                ApptimizeLog.warningForced(logTag,
                                        strings[15],
                                        parseTypedException);
                            }
                        }
                    }
                }
            } catch (JSONException | InvalidDataException applyException) {
                ApptimizeLog.warningForced(logTag, strings[14], applyException);
            }
        }

        ApptimizeLog.debugLocal(logTag, strings[16] + uriCollector.getUris());
        return uriCollector.getUris();
    }

    /**
     * With nothing to fetch, the task runs at once on the calling thread instead of going through
     * the dispatcher.
     */
    public void load(List<Action> actions, AsyncTask task) {
        List<URI> uris = resolveUris(actions);
        if (uris.isEmpty()) {
            task.run();
            return;
        }
        requestUris(uris, task);

    }

    /**
     * Starting a batch drops the pending state of any earlier one. For example, if batch 3 is in
     * flight when batch 4 starts, a late onBitmapLoaded for sequence 3 still caches its bitmap,
     * but checkComplete(3) returns early, and batch 3's callback was already cleared.
     */
    private synchronized void requestUris(List<URI> uris, AsyncTask task) {
        loadSequence++;
        pendingUris.clear();
        pendingCallbacks.clear();
        for (URI uri : uris) {
            if (bitmapCache.containsKey(uri)) {
                continue;
            }
            ApptimizeLog.debugForced(logTag, strings[12] + uri);
            pendingUris.add(uri);
            String scheme = uri.getScheme();
            // URIs with the listener scheme are dropped from pending when no listener is set. The
            // scheme at strings[10] is dropped silently, and unknown schemes are dropped with a
            // warning, so none of them can stall the batch.
            if (scheme.equals(strings[9])) {
                if (listener != null) {
                    requestIds.put(uri, loadSequence);
                    listener.requestImage(uri);
                } else {
                    pendingUris.remove(uri);
                }
            } else if (scheme.equals(strings[8])
                    || scheme.equals(strings[7])) {
                bitmapLoader.load(uri, loadSequence);
            } else if (scheme.equals(strings[10])) {
                pendingUris.remove(uri);
            } else {
                ApptimizeLog.warningForced(logTag,
                        strings[11] + uri);
                pendingUris.remove(uri);
            }
        }
        // The callback is registered after the loop and then checked at once, so a batch whose
        // URIs were all cached or dropped completes immediately.
        pendingCallbacks.put(loadSequence, new ArrayList<AsyncTask>());
        pendingCallbacks.get(loadSequence).add(task);
        checkComplete(loadSequence);
    }

    /**
     * Ignores any id other than the latest sequence. On completion it queues the flush task for
     * that batch and flushes the disk cache.
     */
    private synchronized void checkComplete(int id) {
        if (id != loadSequence) {
            return;
        }
        if (pendingUris.isEmpty()) {
            taskQueue.enqueue(new BatchFlushTask(this, id));
            diskCache.flush();
        }
    }

    /**
     * Also marks the URI as used in the disk cache and removes it from pending; the caller decides
     * whether the batch is now done.
     */
    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(),
                bitmap);
        diskCache.markUsed(uri);
        bitmapCache.put(uri, drawable);
        uriByDrawable.put(drawable, uri);

        pendingUris.remove(uri);

    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap,
            int sequence) {
        ApptimizeLog.infoForced(logTag, strings[18] + uri);
        storeBitmap(uri, bitmap);
        checkComplete(sequence);
    }

    /**
     * Rejects text without the strings[2] prefix. Otherwise the text after the first
     * strings[1].length() characters is Base64-decoded.
     */
    private byte[] decodeDataUri(String dataUri) throws IOException {
        if (!dataUri.startsWith(strings[2])) {
            throw new IOException(strings[0] + dataUri);
        }
        return Base64Decoder.decode(dataUri.substring(strings[1].length()));
    }

    /**
     * Handles the listener's reply. The raw bytes go to the disk cache even when no batch asked
     * for this URI; in that case the reply is only logged and not decoded into the memory cache.
     */
    public void handleResponse(JSONObject object) {
        try {

            String rawData = object.getString(strings[24]);
            byte[] data = decodeDataUri(rawData);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI uri = new URI(object.getString(strings[20]));
            diskCache.store(uri, data);
            if (requestIds.containsKey(uri)) {
                int sequence = requestIds.get(uri);
                onBitmapLoaded(uri, bitmap, sequence);
            } else {
                ApptimizeLog.infoForced(logTag,
                        strings[22] + uri);
            }
        } catch (JSONException e) {
            ApptimizeLog.infoForced(logTag, strings[19], e);
        } catch (IOException e) {
            ApptimizeLog.infoForced(logTag, strings[23], e);
        } catch (URISyntaxException e) {
            ApptimizeLog.infoForced(logTag, strings[21], e);
        }
    }

    @Override
    public void runPreprocessor(ActionDefinition action, AsyncTask done) {
        List<Action> actions = action.getSteps();
        load(actions, done);
    }

    public DrawableCache createResolver() {
        return new DrawableUriCache(this);
    }

    /**
     * Must be called on the environment's worker thread. It starts a one-URI batch with a
     * RefreshCallback, which supersedes any batch still in flight.
     */
    private void fetchUri(String uri) {
        environment.getWorker().checkThread();
        URI parsedUri = null;
        try {
            parsedUri = new URI(uri);
        } catch (URISyntaxException e) {
            ApptimizeLog.warningForced(logTag,
                    strings[13], e);
        }
        if (parsedUri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(parsedUri);
            requestUris(uris, new RefreshCallback(this));
        }

    }

    /**
     * Does no fetch; it only marks a parseable URI as used in the disk cache.
     */
    private void prefetchUri(String uri) {
        URI parsedUri = null;
        try {
            parsedUri = new URI(uri);
        } catch (URISyntaxException e) {
            ApptimizeLog.warningForced(logTag,
                    strings[6],
                    e);
        }
        if (parsedUri != null) {
            diskCache.markUsed(parsedUri);
        }
    }

    /**
     * Re-resolves the URIs, which resets the shared collector. It is true only when every resolved
     * URI is in memory, and also true when none resolve.
     */
    public synchronized boolean isCached(List<Action> actions) {
        List<URI> uris = resolveUris(actions);
        for (URI uri : uris) {
            if (!bitmapCache.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the bitmaps one by one on the calling thread and stops at the first failure, leaving
     * later URIs uncached. done runs in every case.
     */
    @Override
    public void runPostprocessor(final ActionDefinition action,
            final AsyncTask done) {

        List<URI> uris = resolveUris(action.getSteps());
        for (URI uri : uris) {
            Bitmap bitmap = bitmapLoader.loadSynchronously(uri);
            if (bitmap != null) {
                storeBitmap(uri, bitmap);
            } else {
                ApptimizeLog.warningForced(logTag,
                        String.format(
                                strings[17],
                                uri));
                break;
            }
        }
        done.run();
    }

}
