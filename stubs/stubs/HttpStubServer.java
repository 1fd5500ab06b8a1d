// Stand-in for the SDK's HTTP servers (metadata, results, tag lists, images, install-id report),
// which can't be had here. It listens on 127.0.0.1 only, serves to a GET just the bodies that a test
// or the example put() under a path (404 for anything it was not given), and keeps every request
// it received so that a test can read them back.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds a port the OS picks on loopback and answers every path from one handler. A status set by
 * fail() wins and drops any body, and a body given to put() comes back with 200. Otherwise a GET
 * gets 404 and any other method gets 200 with no body. Each request is logged before it is
 * answered, and the handler wakes callers blocked in await(), so a test can wait until a call
 * lands.
 */
public final class HttpStubServer implements AutoCloseable {

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String path;
        public final byte[] body;

        Request(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final List<Request> received = new ArrayList<>();

    public HttpStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            synchronized (received) {
                received.add(new Request(exchange.getRequestMethod(), path, body));
                received.notifyAll();
            }
            byte[] answer = served.get(path);
            int status = statuses.getOrDefault(path, answer != null || !"GET".equals(exchange.getRequestMethod()) ? 200 : 404);
            if (answer == null || status >= 400) {
                answer = new byte[0];
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The base address, such as http://127.0.0.1:PORT */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves body to GET requests for path from now on. */
    public void put(String path, byte[] body) {
        served.put(path, body);
    }

    public void put(String path, String body) {
        put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Answers every request for path with the given status (such as 500) and no body. */
    public void fail(String path, int status) {
        statuses.put(path, status);
    }

    /** The requests received so far. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMillis for a request whose path starts with prefix; null if none came. */
    public Request await(String method, String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (Request request : received) {
                    if (request.method.equals(method) && request.path.startsWith(prefix)) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
