package com.galsario.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.okhttp.OkHttpClientFactory;
import com.galsario.http.utils.HttpRequestUtils;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class HttpClientTest {

    private final MockWebServer server = new MockWebServer();
    private final ListAppender<ILoggingEvent> log = new ListAppender<>();
    /**
     * LoggerFactory hands every test the same named logger, and the cast to the logback class is
     * what allows adding an appender and a level; it holds only while logback backs slf4j.
     */
    private final ch.qos.logback.classic.Logger httpLogger =
        (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ST-HTTP");

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        log.start();
        httpLogger.addAppender(log);
        httpLogger.setLevel(Level.TRACE);
    }

    @After
    public void tearDown() throws Exception {
        // The logger outlives the test instance, so without detaching, each test's appender would
        // stay attached to it.
        httpLogger.detachAppender(log);
        server.shutdown();
    }

    private List<String> logged(String prefix) {
        return log.list.stream().map(ILoggingEvent::getFormattedMessage)
            .filter(message -> message.startsWith(prefix)).collect(Collectors.toList());
    }

    private OkHttpClient loggingClient() {
        // Every LogFlags section.
        return OkHttpClientFactory.buildClient(new HttpConfig.Builder().logLevel(31).build());
    }

    @Test
    public void logsFormBodyAndUnzippedResponseLeavingTheBodyForTheCaller() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the stream inside the try writes the gzip trailer, so zipped holds the whole
        // stream before its bytes and size are read.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        server.enqueue(new MockResponse().addHeader("Content-Encoding", "gzip")
            .setBody(new Buffer().write(zipped.toByteArray())));
        // The null header value and null param show in the asserts: X-Skipped is absent and c is
        // missing from the form body, while the & in x&y is sent as %26.
        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, server.url("/form").toString())
            .addHeader("Accept-Encoding", "gzip").addHeader("X-Skipped", null)
            .addParam("a", "1").addParam("b", "x&y").addParam("c", null);

        byte[] body;
        // Accept-Encoding is set by hand, so OkHttp leaves the gzipped bytes to the caller; the
        // gunzip below shows the logger read the text without draining or decoding the caller's
        // body.
        try (Response response = loggingClient().newCall(HttpRequestUtils.buildRequest(request)).execute()) {
            body = response.body().bytes();
        }

        RecordedRequest recorded = server.takeRequest();
        assertEquals("a=1&b=x%26y", recorded.getBody().readUtf8());
        assertNull(recorded.getHeader("X-Skipped"));
        assertTrue(logged("BODY:POST:").get(0).endsWith("[a=1&b=x%26y]"));
        List<String> responseLines = logged("RESPONSE:POST:");
        assertTrue(responseLines.get(0).endsWith("[hello]"));
        // The second line gives both sizes: 5 bytes for "hello" and zipped.size() for the bytes on
        // the wire.
        assertTrue(responseLines.get(1).endsWith("[5-byte, " + zipped.size() + "-gzipped-byte body]"));
        try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void binaryAndEncodedResponsesAreNotLoggedAsText() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {0, 1, 2, 3})));
        server.enqueue(new MockResponse().addHeader("Content-Encoding", "br").setBody("compressed"));
        OkHttpClient client = loggingClient();
        // Each call takes the next enqueued response in order, first the four raw bytes, then the
        // br body; close() releases the connection.
        for (int i = 0; i < 2; i++) {
            HttpRequest request = new HttpRequest(HttpRequest.Method.GET, server.url("/").toString());
            client.newCall(HttpRequestUtils.buildRequest(request)).execute().close();
        }

        List<String> responseLines = logged("RESPONSE:GET:");
        // One line for two responses: the binary body gets the omitted notice and the br-encoded
        // one gives no RESPONSE:GET: line.
        assertEquals(1, responseLines.size());
        assertTrue(responseLines.get(0).endsWith("[binary 4-byte body omitted]"));
    }

    @Test
    public void aCopiedConfigKeepsHostnameVerificationDisabled() {
        HttpConfig config = new HttpConfig.Builder().hostnameVerifier((host, session) -> true)
            .disableHostnameVerifier(true).build();
        OkHttpClient client = OkHttpClientFactory.buildClient(config.toBuilder().build());
        assertSame(HttpConfig.DEFAULT_HOSTNAME_VERIFIER, client.hostnameVerifier());
    }

    @Test
    public void executeGivesErrorsAsResponsesForBothTypes() throws Exception {
        String unreachable;
        // The try-with-resources shuts this second server down, leaving a URL whose server is
        // gone, for the failed-connection case.
        try (MockWebServer closed = new MockWebServer()) {
            closed.start(InetAddress.getByName("127.0.0.1"), 0);
            unreachable = closed.url("/").toString();
        }
        for (int type = 1; type <= 2; type++) {
            HttpClient client = HttpClient.create(type);
            client.setConfig(new HttpConfig.Builder().build());
            server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));

            HttpResponse response = client.newCall(
                new HttpRequest(HttpRequest.Method.GET, server.url("/").toString()).addParam("q", "a b")).execute();
            assertEquals(500, response.getCode());
            assertEquals("down", response.getBody());
            assertEquals("/?q=a+b", server.takeRequest().getPath());

            response = client.newCall(new HttpRequest(HttpRequest.Method.GET, unreachable)).execute();
            // A failed connection gives code -1 instead of an exception.
            assertEquals(-1, response.getCode());
        }
        // Type 3 is refused with IllegalArgumentException from create or newCall.
        assertThrows(IllegalArgumentException.class,
            () -> HttpClient.create(3).newCall(new HttpRequest(HttpRequest.Method.GET, unreachable)));
    }
}
