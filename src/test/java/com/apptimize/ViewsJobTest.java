package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.EditorStandIn;
import stubs.HttpStubServer;

/** The app's views from the setup: observed, changed, restored, images loaded and shown, a screenshot sent.
 * Legacy graphics: no native runtime (x86_64-only on Linux) is needed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ViewsJobTest {

    public static class Title extends TextView { // notes the thread of every setText
        final List<Thread> setters = new ArrayList<>();

        public Title(Context context) {
            super(context);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            if (setters != null) {
                setters.add(Thread.currentThread());
            }
            super.setText(text, type);
        }
    }

    @ApptimizeExplicitlyEnabled
    public static class ShopActivity extends Activity {
        Title title;
        ImageView banner;
        Button buy;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            title = new Title(this);
            title.setText("Welcome");
            banner = new ImageView(this);
            buy = new Button(this);
            buy.setText("Buy");
            root.addView(title);
            root.addView(banner);
            root.addView(buy);
            setContentView(root);
        }
    }

    private HttpStubServer server;
    private EditorStandIn editor;
    private ShopActivity activity;
    private SyncListener link;
    private ViewTracker tracker;

    @Before
    public void startSdk() throws Exception {
        server = new HttpStubServer();
        editor = new EditorStandIn();
        TestSdk.start(TestSdk.options(server, editor));
        activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // hidden message types keep the editor's frames from its preview branch: the tests call it
        link = Apptimize.getCore().getRuntimeState().listener;
        tracker = ((ViewSyncListener) link).tracker;
    }

    @After
    public void stop() throws Exception {
        Apptimize.getCore().getRuntimeState().shutdown();
        editor.close();
        server.close();
    }

    @Test
    public void viewsAreObservedChangedOnTheUiThreadAndSentWithAScreenshot() throws Exception {
        assertNotNull(awaitFrame(TestSdk.APP_KEY)); // the link opened when the activity started
        for (View view : new View[] {activity.title, activity.banner, activity.buy}) {
            assertNotNull(tracker.observerContext.observerFor(view));
        }

        fromLinkThread(preview(change(activity.title, new PropertyBinding("text", "Sale!", null, null, null))));
        assertEquals("Welcome", activity.title.getText().toString()); // waits for the UI thread
        ShadowLooper.idleMainLooper();
        assertEquals("Sale!", activity.title.getText().toString());
        assertSame(Looper.getMainLooper().getThread(), activity.title.setters.get(activity.title.setters.size() - 1));

        // the change asks for a screenshot, taken after the update delay
        ShadowLooper.idleMainLooper(ScreenshotManager.UPDATE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        JSONObject frame = new JSONObject(awaitFrame("screenshot"));
        JSONObject shot = frame.getJSONObject(frame.keys().next());
        byte[] png = Base64.decode(shot.getString("image"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        View decor = activity.getWindow().getDecorView();
        assertEquals(decor.getWidth(), bitmap.getWidth());
        assertEquals(decor.getHeight(), bitmap.getHeight());
        JSONArray hierarchy = shot.getJSONArray("hierarchy");
        assertEquals(1, hierarchy.length()); // one tracked screen: the activity
        assertTrue(hierarchy.getJSONObject(0).length() > 0);
    }

    @Test
    public void theOriginalValuesComeBackWhenTheChangesGoAway() throws Exception {
        fromLinkThread(preview(change(activity.title, new PropertyBinding("text", "Sale!", null, null, null),
                new PropertyBinding("visibility", View.GONE, null, null, null))));
        ShadowLooper.idleMainLooper();
        assertEquals("Sale!", activity.title.getText().toString());
        assertEquals(View.GONE, activity.title.getVisibility());

        // the next preview no longer hides the title: its visibility comes back, the text follows
        fromLinkThread(preview(change(activity.title, new PropertyBinding("text", "Half price", null, null, null))));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.title.getVisibility());
        assertEquals("Half price", activity.title.getText().toString());

        // no change left: the app's own text, not the first change's, comes back
        link.onRemoveChangesMessage(preview());
        ShadowLooper.idleMainLooper();
        assertEquals("Welcome", activity.title.getText().toString());
        assertEquals("Buy", activity.buy.getText().toString());
    }

    @Test
    public void aChangeWithAnImageWaitsOnlyForAnImageTheLoaderCanFetch() throws Exception {
        URI uri = URI.create(server.baseUrl() + "/banner.png");
        String imageType = ConverterSerializer.typeKeys().get(0); // the loader's own type key
        Action banner = change(activity.banner, new PropertyBinding("image", uri.toString(), imageType, imageType, null));
        ImageLoader images = tracker.imageLoader;
        // the hidden scheme strings leave every scheme unknown to ImageLoader, http among them: an
        // image it can't fetch holds no change back, the text shows at once and the banner stays empty
        link.onAppChangesMessage(preview(change(activity.title, new PropertyBinding("text", "Sale!", null, null, null)),
                banner));
        awaitOnMain(() -> activity.title.getText().toString().equals("Sale!"));
        assertTrue(images.pendingCallbacks.isEmpty());
        assertNull(activity.banner.getDrawable());

        // the test asks the bitmap loader as the HTTP branch does: a failed download keeps nothing
        images.bitmapLoader.fetch(uri, 0);
        assertFalse(images.bitmapCache.containsKey(uri));
        server.put("/banner.png", png(6, 4));
        images.bitmapLoader.load(uri, 0);
        awaitOnMain(() -> images.bitmapCache.containsKey(uri));
        // the next change that names the loaded image shows it
        link.onAppChangesMessage(preview(banner));
        awaitOnMain(() -> activity.banner.getDrawable() != null);
        assertSame(images.bitmapCache.get(uri), activity.banner.getDrawable());

        // the image is kept in the disk cache: loading it again asks no server
        assertTrue(images.bitmapLoader.fileFor(uri).isFile());
        long gets = countGets("/banner.png");
        assertNotNull(images.bitmapLoader.loadSynchronously(uri));
        assertEquals(gets, countGets("/banner.png"));
    }

    /** A change of one view, along the path its observer computes from the screen. */
    private Action change(View view, Binding... bindings) {
        return new Action(tracker.observerContext.observerFor(view).getPath(), Arrays.asList(bindings));
    }

    /** The editor's preview message, under the tracker's own key. */
    private static JSONObject preview(Action... actions) throws Exception {
        return new JSONObject().put(ViewTracker.stringTable[3], Action.toJsonArray(Arrays.asList(actions)));
    }

    private void fromLinkThread(JSONObject message) throws InterruptedException {
        Thread thread = new Thread(() -> link.onAppChangesMessage(message));
        thread.start();
        thread.join(10000);
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void awaitOnMain(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private long countGets(String path) {
        return server.received().stream().filter(r -> r.method.equals("GET") && r.path.equals(path)).count();
    }

    private String awaitFrame(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (EditorStandIn.Frame frame : editor.awaitFrames(editor.frames().size() + 1, 100)) {
                if (frame.opcode == 2 && frame.text().contains(text)) {
                    return frame.text();
                }
            }
        }
        fail("no frame with " + text);
        return null;
    }
}
