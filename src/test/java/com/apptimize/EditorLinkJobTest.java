/*
 * Checks the SDK's live editor link from both ends, and its WebSocket frame codec on its own. The
 * link tests start the SDK before each test against an HTTP stub and an editor server. They bring
 * an activity to the foreground to open the link, then use awaitFrame to wait for frames the
 * editor received, matched by opcode and text. After each test the runtime state is shut down
 * before the servers close. The codec tests feed byte arrays into WebSocketFrameCodec.read with a
 * Heard listener recording what was decoded. Each read must end by throwing: EOFException when the
 * input runs out, ApptimizeIoException for a malformed frame.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.EditorStandIn;
import stubs.HttpStubServer;

/** The live link to the editor, from the setup, against the editor's stand-in; and the frame codec. */
@RunWith(RobolectricTestRunner.class)
public class EditorLinkJobTest {
    private HttpStubServer server;
    private EditorStandIn editor;

    @Before
    public void startSdk() throws Exception {
        server = new HttpStubServer();
        editor = new EditorStandIn();
        // TestSdk.options builds options that point at both the HTTP stub and the editor server.
        TestSdk.start(TestSdk.options(server, editor));
    }

    // the link opens when the app comes to the foreground (ForegroundListener); the hello follows
    private void foreground() throws InterruptedException {
        Robolectric.buildActivity(Activity.class).setup();
        // Opcode 2 is a WebSocket binary frame. The hello is recognised by the app key in its
        // text.
        awaitFrame(2, TestSdk.APP_KEY, 1);
    }

    @After
    public void stop() throws Exception {
        // The link is shut down before the editor and HTTP servers are closed.
        Apptimize.getCore().getRuntimeState().shutdown();
        editor.close();
        server.close();
    }

    @Test
    public void theLinkCarriesMessagesBothWays() throws Exception {
        // an SDK message (the declared variables, on a resolve) made while the link is down waits
        Apptimize.resolveVariable(new ApptimizeVar<>("linkColor", ApptimizeVar.TYPE_STRING, null, "teal-default"));
        assertFalse(Apptimize.getCore().getRuntimeState().isConnected());
        assertEquals(0, editor.connections());
        // the app comes to the foreground: the link opens, sends the hello and the held message
        foreground();
        assertTrue(Apptimize.getCore().getRuntimeState().isConnected());
        awaitFrame(2, "teal-default", 1);
        // and a message made while it is open goes out at once
        Apptimize.resolveVariable(new ApptimizeVar<>("linkSize", ApptimizeVar.TYPE_STRING, null, "large-default"));
        awaitFrame(2, "large-default", 1);

        // a message from the editor reaches handleMessage: with the hidden type strings every type
        // is "", so it takes the first branch (refresh the variables, tell the listener)
        CountDownLatch applied = new CountDownLatch(1);
        // A dynamic proxy implements SyncListener: it counts down the latch on onChangesApplied
        // and answers every other call with null.
        Apptimize.getCore().getRuntimeState().setListener((SyncListener) Proxy.newProxyInstance(
                SyncListener.class.getClassLoader(), new Class<?>[] {SyncListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onChangesApplied")) {
                        applied.countDown();
                    }
                    return null;
                }));
        // The editor sends a binary frame with a small JSON body.
        editor.send(2, "{\"any\":1}".getBytes(StandardCharsets.UTF_8));
        assertTrue(applied.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void theLinkAnswersPingsAndOfflineAndShutdownCloseIt() throws Exception {
        foreground();
        // Opcode 9 is a ping. The SDK is expected to answer with a pong (opcode 10) carrying the
        // same payload.
        editor.send(9, "are-you-there".getBytes(StandardCharsets.UTF_8));
        awaitFrame(10, "are-you-there", 1);

        // offline suspends the link (a close frame), online opens it again
        Apptimize.setOffline(true);
        // Opcode 8 is a close frame, whose payload here is just the two-byte status code.
        assertArrayEquals(new byte[] {0x03, (byte) 0xE8}, awaitFrame(8, "", 1).payload); // 1000: closed on purpose
        SyncChannel channel = Apptimize.getCore().getRuntimeState();
        assertFalse(channel.isConnected());
        Apptimize.setOffline(false);
        // The second match is awaited because the first hello is still among the recorded frames.
        awaitFrame(2, TestSdk.APP_KEY, 2); // a second link's hello
        assertEquals(2, editor.connections());

        // shutdown closes it for good
        Apptimize.shutdown();
        TestSdk.idle();
        // This is the second close frame; the first came from going offline.
        awaitFrame(8, "", 2);
        assertFalse(channel.isConnected());
    }

    @Test
    public void aMalformedFrameEndsTheLinkWhichOpensAgainAfterThePause() throws Exception {
        foreground();
        // 0xC2 sets FIN, the first reserved bit and the binary opcode. The client's decoder
        // rejects it and the link ends.
        editor.sendRaw(new byte[] {(byte) 0xC2, 0x00}); // a reserved bit set: ApptimizeIoException
        awaitFrame(8, "", 1);
        // A new hello arriving after the pause shows that a malformed frame does not end the link
        // for good.
        awaitFrame(2, TestSdk.APP_KEY, 2); // a second link's hello
        assertEquals(2, editor.connections());
        assertTrue(Apptimize.getCore().getRuntimeState().isConnected());
    }

    @Test
    public void theCodecRoundTripsItsOwnFramesOfEveryLength() throws Exception {
        // The three sizes cover the three length forms: 5 fits in seven bits, 300 needs the 16-bit
        // extension, and 70000 needs the 64-bit one.
        for (int size : new int[] {5, 300, 70000}) {
            byte[] payload = new byte[size];
            for (int i = 0; i < size; i++) {
                // Multiplying by 7 gives a varying byte pattern, so a misordered or shifted
                // payload fails the comparison.
                payload[i] = (byte) (i * 7);
            }
            // The session is only needed to build the codec; both encoding and decoding are
            // exercised on byte arrays.
            byte[] frame = new WebSocketFrameCodec(new SocketSession(URI.create("ws://127.0.0.1:9/"), new Heard()))
                    .encode(payload);
            // 0x82 is FIN set plus opcode 2, a final binary frame.
            assertEquals(0x82, frame[0] & 0xff);
            // The low seven bits of the second byte carry the length below 126, or the marker 126
            // or 127 for the longer forms. For example, 5 gives 5, 300 gives 126, and 70000 gives
            // 127.
            assertEquals(size < 126 ? size : size < 65536 ? 126 : 127, frame[1] & 0x7f);
            assertTrue((frame[1] & 0x80) != 0); // masked, as a client's frames are
            // Decoding the codec's own masked frame yields one binary message, and the read then
            // ends with EOFException when the input runs out.
            Heard heard = read(frame, EOFException.class);
            assertEquals(List.of("binary"), heard.events);
            assertArrayEquals(payload, heard.payloads.get(0));
        }
    }

    @Test
    public void theCodecJoinsFragmentsAndReadsCloseFrames() throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // FIN is clear in 0x02, so this binary frame waits for its continuation. The second byte
        // is an unmasked length of 2.
        in.write(new byte[] {0x02, 0x02, 'a', 'b'}); // binary, not final
        in.write(new byte[] {(byte) 0x80, 0x01, 'c'}); // final continuation
        in.write(new byte[] {(byte) 0x88, 0x02, 0x03, (byte) 0xE9}); // close 1001
        Heard heard = read(in.toByteArray(), EOFException.class);
        assertEquals("binary", heard.events.get(0));
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), heard.payloads.get(0));
        // The reason is null because the close payload holds only the status code.
        assertEquals("close 1001 null", heard.events.get(1));
    }

    @Test
    public void malformedFramesEndInApptimizeIoException() throws Exception {
        // A final ping (0x89) with the marker 126 and a two-byte length of 126, followed by 126
        // zero bytes. That is one byte more than a control frame may carry.
        byte[] bigPing = new byte[4 + 126];
        bigPing[0] = (byte) 0x89;
        bigPing[1] = 126;
        bigPing[3] = 126;
        byte[][] malformed = {
                {(byte) 0xC2, 0x00}, // reserved bit
                {(byte) 0x83, 0x00}, // unknown opcode
                {0x09, 0x00}, // control frame not final
                {(byte) 0x80, 0x00}, // continuation of nothing
                bigPing, // control payload over 125 bytes
                {(byte) 0x82, 127, 0, 0, 0, 1, 0, 0, 0, 0}, // a length over 2 GB
        };
        for (byte[] frame : malformed) {
            // No events at all: each malformed frame is rejected before anything reaches the
            // listener.
            assertTrue(read(frame, ApptimizeIoException.class).events.isEmpty());
        }
    }

    /**
     * A normal return fails the test. The thrown class must equal the expected one exactly; a
     * subclass does not match.
     */
    private static Heard read(byte[] bytes, Class<? extends Throwable> ending) {
        Heard heard = new Heard();
        WebSocketFrameCodec codec = new WebSocketFrameCodec(new SocketSession(URI.create("ws://127.0.0.1:9/"), heard));
        try {
            codec.read(new ExactReadInputStream(new ByteArrayInputStream(bytes)));
            fail("the read ended without an exception");
        } catch (Throwable t) {
            assertEquals(ending, t.getClass());
        }
        return heard;
    }

    /**
     * Records each callback as a string in arrival order; binary payloads are kept separately, in
     * that same order.
     */
    static final class Heard implements SocketSession.Listener {
        final List<String> events = new ArrayList<>();
        final List<byte[]> payloads = new ArrayList<>();

        @Override
        public void onOpen() {
            events.add("open");
        }

        @Override
        public void onTextMessage(String text) {
            events.add("text " + text);
        }

        @Override
        public void onBinaryMessage(byte[] data) {
            events.add("binary");
            payloads.add(data);
        }

        @Override
        public void onClose(int code, String reason) {
            events.add("close " + code + " " + reason);
        }

        @Override
        public void onEnd(Throwable error) {
            events.add("end");
        }
    }

    /** Waits for the nth frame with the opcode whose text holds the given text. */
    private EditorStandIn.Frame awaitFrame(int opcode, String text, int nth) throws InterruptedException {
        // Each round rescans every frame received so far, so nth counts matches across the whole
        // run, including earlier connections. Asking for more frames than will arrive makes each
        // round end on the 50 ms wait, and the search gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        do {
            int found = 0;
            for (EditorStandIn.Frame frame : editor.awaitFrames(Integer.MAX_VALUE, 50)) {
                if (frame.opcode == opcode && frame.text().contains(text) && ++found == nth) {
                    return frame;
                }
            }
        } while (System.currentTimeMillis() < end);
        fail("no frame " + opcode + " #" + nth + " with " + text);
        // This line is never reached because fail throws; the return only satisfies the compiler.
        return null;
    }
}
