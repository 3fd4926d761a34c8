package stubs;

import com.galsario.remote.tracking.TrackingManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the collector that the app's tracking reports go to: a local HTTP server on
 * 127.0.0.1 (MockWebServer) that answers each report with 200 and keeps it for the screen print,
 * as "collector: <method> <path and query> <body>". As the phone's network, it points the app's
 * tracker at itself; every other address stays on the run's dead proxy.
 */
final class Collector extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Queue<String> reports = new ConcurrentLinkedQueue<>();

    /** Starts the server and points the app's tracker at it, once AppContext.onCreate has run. */
    void start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        TrackingManager.getInstance().getTracker().setUrl(server.url("/").toString());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        reports.add("collector: " + request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        return new MockResponse();
    }

    /** How many reports have arrived so far. */
    int received() {
        return server.getRequestCount();
    }

    /** The next report not yet printed, or null. */
    String next() {
        return reports.poll();
    }

    void stop() throws IOException {
        server.shutdown();
    }
}
