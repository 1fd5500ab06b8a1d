/*
 * Two entry points lead to a capture. requestUpdate posts a SchedulerTask to the main looper after
 * 500 ms and merges the calls that arrive while one is pending; flush posts a GuardedCaptureTask
 * at once. Both paths end in capture, which clears the pending flag and asks the dispatcher for
 * the resumed activity. processActivity draws that activity with ScreenCapturer and hands the
 * bitmap to ScreenshotTask. processScreenshot then either builds the hierarchy first or sends
 * through a HierarchyRetryTask that the retry timer can run again, and uploadScreenshot skips a
 * PNG identical to the last one put in a message.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the editor what the app shows: a screenshot of the resumed activity drawn with Canvas,
 * with the hierarchy of its tracked views, whenever the screen changes (at most once per
 * {@link #UPDATE_DELAY_MILLIS}) or the editor asks. Also asks the editor for images.
 */
public class ScreenshotManager {
    static final String TAG = ScreenshotManager.class.getSimpleName();
    static final long UPDATE_DELAY_MILLIS = 500L;

    private static final String TYPE = "type";
    private static final String SCREENSHOT = "screenshot";
    private static final String SCREEN_ID = "screenId";
    private static final String INDEX = "index";
    private static final String CLIENT_ID = "clientId";
    private static final String IMAGE = "image";
    private static final String HIERARCHY = "hierarchy";

    final ViewTracker tracker;
    final SyncChannel syncChannel;
    final UiThreadDispatcher scheduler;
    final ScreenCapturer capturer = new ScreenCapturer();
    final DelayTimer retryScheduler;
    /**
     * A random id made once per manager and included in every screenshot message.
     */
    final String clientId = UUID.randomUUID().toString();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    volatile String screenId;
    int screenshotIndex = 0;
    /**
     * True from requestUpdate until capture runs; guarded by this manager's lock.
     */
    private boolean updatePending = false;
    /**
     * The latest upload made without a hierarchy, kept so the retry timer can run it again; each
     * new upload replaces the previous one.
     */
    private HierarchyRetryTask pendingRetry;
    /**
     * The PNG bytes of the last message built, compared against to skip screens that have not
     * changed.
     */
    private byte[] lastImage;

    ScreenshotManager(ViewTracker tracker, SyncChannel syncChannel, AgentContext context, UiThreadDispatcher scheduler) {
        this.tracker = tracker;
        this.syncChannel = syncChannel;
        this.scheduler = scheduler;
        // When the timer fires, its task reruns whichever upload is pending at that moment.
        this.retryScheduler = context.getTimerFactory().newTimer(new AsyncTask() {
            @Override
            public void run() {
                runPendingRetry();
            }
        });
    }

    /**
     * The editor has named the screen it shows.
     */
    public void setScreenId(String value) {
        screenId = value;
    }

    /**
     * A message from the editor: it wants the screen now.
     */
    public void loadJson(JSONObject message) {
        // The content of the message is not read; any message triggers an immediate capture.
        flush();
    }

    public void onLayoutChanged() {
        requestUpdate();
    }

    /**
     * The screen has changed: send it to a connected editor after a short delay.
     */
    public void requestUpdate() {
        // With no connected editor, nothing is posted and the pending flag stays as it was.
        if (syncChannel == null || !syncChannel.isConnected()) {
            return;
        }
        synchronized (this) {
            // A capture is already scheduled and will show this change too, so several layout
            // changes within 500 ms cost only one capture.
            if (updatePending) {
                return;
            }
            updatePending = true;
        }
        // Posted outside the lock; the flag was set first, so concurrent callers return early
        // above.
        mainHandler.postDelayed(new SchedulerTask(this, scheduler), UPDATE_DELAY_MILLIS);
    }

    /**
     * Sends the screen as soon as the UI thread gets to it.
     */
    public void flush() {
        mainHandler.post(new GuardedCaptureTask(this, scheduler));
    }

    /**
     * Takes the screenshot of the activity that is resumed when the task gets to run.
     */
    void capture() {
        synchronized (this) {
            // Cleared before capturing, so a change that happens during this capture schedules
            // another one.
            updatePending = false;
        }
        scheduler.processEvent(new QueuedActivityTask() {
            @Override
            public void onActivity(Activity activity) {
                new ActivityTask(ScreenshotManager.this, activity).run();
            }
        });
    }

    void processActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Drawing the decor view captures the whole window, not just the content view.
        Bitmap bitmap = capturer.capture(activity.getWindow().getDecorView());
        if (bitmap == null) {
            ApptimizeLog.verbose(TAG, "Nothing to capture in " + activity);
            return;
        }
        new ScreenshotTask(this, activity, bitmap).run();
    }

    /**
     * Sends a screenshot; first builds and sends the view hierarchy if asked to.
     */
    void processScreenshot(Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean withHierarchy) {
        if (withHierarchy) {
            // With the hierarchy requested, the tracker's view JSON goes to HierarchyUploadTask,
            // and no retry is recorded.
            new HierarchyUploadTask(this, tracker.buildViewJson(activity), activity, bitmap).run();
            return;
        }
        HierarchyRetryTask upload = new HierarchyRetryTask(this, bitmap, hierarchy);
        synchronized (this) {
            // Recorded before running, so the retry timer can repeat this upload if another
            // attempt is needed.
            pendingRetry = upload;
        }
        upload.run();
    }

    private void runPendingRetry() {
        HierarchyRetryTask retry;
        synchronized (this) {
            // Reads the field under the lock but runs the task outside it.
            retry = pendingRetry;
        }
        if (retry != null) {
            retry.run();
        }
    }

    /**
     * The message that carries the screenshot as a base64 PNG; null if it shows the same as
     * the one sent before.
     */
    synchronized JSONObject uploadScreenshot(Bitmap bitmap, String screenId, int index, JSONArray hierarchy)
            throws UploadException {
        byte[] image = capturer.encode(bitmap);
        // Equal bytes mean the screen has not changed, and null tells the caller to skip sending.
        // The first screenshot always passes because lastImage starts as null.
        if (Arrays.equals(image, lastImage)) {
            return null;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(TYPE, SCREENSHOT);
            // putOpt leaves out a null screen id or a null hierarchy instead of failing.
            message.putOpt(SCREEN_ID, screenId);
            message.put(INDEX, index);
            message.put(CLIENT_ID, clientId);
            // NO_WRAP keeps the base64 text on one line, with no newlines inside the JSON string.
            message.put(IMAGE, Base64.encodeToString(image, Base64.NO_WRAP));
            message.putOpt(HIERARCHY, hierarchy);
            // Set only after the message is complete, so a failed build does not suppress the next
            // identical image.
            lastImage = image;
            return message;
        } catch (JSONException e) {
            throw new UploadException(e.toString());
        }
    }

    public void sendMessage(JSONObject message) {
        // Without a channel, the message is dropped silently.
        if (syncChannel != null) {
            syncChannel.sendMessage(message);
        }
    }

    /**
     * Asks the editor for an image that only it has.
     */
    public void requestImage(URI uri) {
        new SendUriTask(this, uri).run();
    }
}
