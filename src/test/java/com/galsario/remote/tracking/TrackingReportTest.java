/*
 * Runs under Robolectric so the application is AppContext, whose start sets the base entry that
 * base recomputes here. setUp points the shared tracker at the server and queues every code its
 * result listener reports; tearDown clears the listener. Each test fires a report through
 * TrackingHelper or TrackingInitializer, and assertReport checks the single GET to /survey with
 * its source, language and refer parameters. The tests cover a session end, the device
 * configuration, client type 2, disabled tracking, an event failing validate(), a collector that
 * is down, and the stored uuid.
 */
package com.galsario.remote.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.galsario.http.HttpClient;
import com.galsario.http.HttpConfig;
import com.galsario.xdisplay.AppContext;
import com.galsario.xdisplay.TrackingHelper;
import com.galsario.xdisplay.TrackingInitializer;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.utils.DeviceInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

/**
 * The reports as the app wires them: AppContext sets the client and the base entry at start, a
 * MockWebServer on 127.0.0.1 stands for the collector.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingReportTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * The listener may be called after report() returns, so tests wait on this queue with a
     * timeout.
     */
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private Tracker tracker;
    private String base;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The tracker comes from the TrackingManager singleton and is shared by all tests, which
        // is why setUp sets its URL each time and tearDown removes the listener.
        tracker = TrackingManager.getInstance().getTracker();
        tracker.setUrl(server.url("/").toString());
        tracker.setResultListener(results::add);
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // Field names and order must match what AppContext writes, since refer is compared as one
        // whole string.
        base = "appId=" + DeviceInfo.getClientVersion(app) + ",type=2,osVersion=" + Build.VERSION.RELEASE
            + ",uuid=" + new AppPreferences(app).getUuid();
    }

    @After
    public void tearDown() throws Exception {
        tracker.setResultListener(null);
        server.shutdown();
    }

    /** As SessionActivity.onDestroy builds it, for a 95 s H.264 session. */
    private static TrackingEvent sessionEvent(int width, int height) {
        TrackingEvent event = new TrackingEvent();
        // Category 2, duration 95, source 1 and codec h264 reappear literally in eventText, which
        // must list the fields in the order the tracker writes them.
        event.setBrand(DeviceInfo.getBrand())
                .setModel(DeviceInfo.getSerialModelName())
                .setCategory(2)
                .setDuration(95)
                .setSource(1)
                .setVideoWidth(width)
                .setVideoHeight(height)
                .setCodec("h264");
        return event;
    }

    private String eventText(int width, int height) {
        // The expected brand is Build.BRAND although the event took DeviceInfo.getBrand(), so
        // under Robolectric the two must agree.
        return ",brand=" + Build.BRAND + ",model=" + DeviceInfo.getSerialModelName()
            + ",category=2,duration=95,source=1,videoWidth=" + width + ",videoHeight=" + height + ",codec=h264";
    }

    /**
     * Takes the one report, checks its query against the given refer text, and returns the code
     * the tracker's listener heard.
     */
    private Integer assertReport(String refer) throws InterruptedException {
        // If no request arrives within 10 s this is null and the next line fails the test with a
        // NullPointerException.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        HttpUrl url = request.getRequestUrl();
        assertEquals("GET", request.getMethod());
        assertEquals("/survey", url.encodedPath());
        String appId = DeviceInfo.getClientVersion(RuntimeEnvironment.getApplication());
        // source is the client version followed by the fixed text xdisplayandroid.
        assertEquals(appId + "xdisplayandroid", url.queryParameter("source"));
        assertEquals(Locale.getDefault().getLanguage(), url.queryParameter("language"));
        assertEquals(refer, url.queryParameter("refer"));
        // Gives null when the listener was not called within 10 s.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sessionEndReachesCollectorAndRecordsResponseCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(202));
        TrackingHelper.report(sessionEvent(1920, 1080));

        assertEquals(Integer.valueOf(202), assertReport(base + eventText(1920, 1080)));
        // The tracker keeps the last code, 202, besides passing it to the listener.
        assertEquals(202, tracker.getResponseCode());
    }

    @Test
    public void deviceConfigurationReachesCollectorWithBaseInfo() throws Exception {
        server.enqueue(new MockResponse());
        TrackingConfig config = new TrackingConfig();
        config.setBrand(DeviceInfo.getBrand())
                .setModel(DeviceInfo.getSerialModelName())
                .setType(2);
        TrackingInitializer.initialize(config);

        // A configuration report carries the base entry and only its own brand, model and type.
        assertReport(base + ",brand=" + Build.BRAND + ",model=" + DeviceInfo.getSerialModelName() + ",type=2");
    }

    @Test
    public void httpUrlConnectionClientMakesTheSameCall() throws Exception {
        HttpClient client = HttpClient.create(2);
        client.setConfig(new HttpConfig.Builder().logLevel(1).build());
        // Swapping the service makes the tracker send through this client, and the same query must
        // reach the server.
        TrackingManager.getInstance().setService(client);
        server.enqueue(new MockResponse().setResponseCode(204));
        TrackingHelper.report(sessionEvent(1280, 720));

        assertEquals(Integer.valueOf(204), assertReport(base + eventText(1280, 720)));
    }

    @Test
    public void disabledTrackingSendsNothing() throws Exception {
        tracker.setEnabled(false);
        TrackingHelper.report(sessionEvent(1920, 1080));
        TrackingInitializer.initialize(new TrackingConfig());

        // Neither the event nor the configuration reaches the server within 1 s.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void invalidEventIsStillSent() throws Exception {
        // A session that ended before any video: no size.
        TrackingEvent event = sessionEvent(0, 0);
        // validate() rejects the 0x0 size, yet report() sends it unchanged with videoWidth=0 and
        // videoHeight=0.
        assertThrows(IllegalArgumentException.class, event::validate);
        server.enqueue(new MockResponse());
        TrackingHelper.report(event);

        assertReport(base + eventText(0, 0));
    }

    @Test
    public void unreachableCollectorIsLoggedAndKeepsTheLastCode() throws Exception {
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ST-Tracking")).addAppender(log);
        // With the server down the call fails: the listener still hears the code from before, and
        // a WARN containing "failed" is logged.
        server.shutdown();
        int lastCode = tracker.getResponseCode();
        TrackingHelper.report(sessionEvent(1920, 1080));

        assertEquals(Integer.valueOf(lastCode), results.poll(10, TimeUnit.SECONDS));
        assertTrue(log.list.stream().anyMatch(e -> e.getLevel() == Level.WARN
            && e.getFormattedMessage().contains("failed")));
    }

    @Test
    public void uuidIsMadeOnceAndKept() throws Exception {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        String uuid = new AppPreferences(app).getUuid();
        // The uuid is 32 lowercase hex characters; passing it as the message shows the value on
        // failure.
        assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));

        // A second start reads the stored uuid back.
        Field initialized = AppContext.class.getDeclaredField("initialized");
        // Clearing the private initialized flag lets initialize() run again as on a new start; it
        // must read the stored uuid rather than make one, and put it at the end of the tracker's
        // base entry.
        initialized.setAccessible(true);
        initialized.set(app, false);
        app.initialize();
        assertEquals(uuid, new AppPreferences(app).getUuid());
        assertTrue(tracker.getBaseEntry().toString().endsWith(",uuid=" + uuid));
    }
}
