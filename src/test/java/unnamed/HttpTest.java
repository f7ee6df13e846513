/*
 * Runs the program's HTTP request class against a JDK HttpServer on a loopback port, with the
 * shared emulator started first. The server echoes each request's method, URI, Content-Type and
 * body as its reply, and the /slow and /flaky paths add a held reply and a cut-short first reply.
 * Two tests set the queue to one request at a time, so that a later request's completion proves
 * the earlier one finished, and restore a limit of 4 afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpTest {
    private static HttpServer server;
    private static String base;
    /**
     * One-shot latches: only the first /slow request is held; once released, later /slow requests
     * pass straight through.
     */
    private static final CountDownLatch slowEntered = new CountDownLatch(1);
    private static final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Counts /flaky requests so only the first is cut short; it is never reset.
     */
    private static final AtomicInteger flakyHits = new AtomicInteger();

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Port 0 lets the system pick a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                // For a GET of /flaky with no body or content type this is "GET /flaky null ":
                // getFirst gives null and the body is empty.
                byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                        + ex.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes("UTF-8");
                if ("/slow".equals(ex.getRequestURI().getPath())) {
                    slowEntered.countDown();
                    try {
                        slowRelease.await();
                    } catch (InterruptedException e) {
                        throw new java.io.IOException(e);
                    }
                }
                if ("/flaky".equals(ex.getRequestURI().getPath()) && flakyHits.getAndIncrement() == 0) {
                    // Declares ten bytes more than it writes, then closes, so the client sees a
                    // short body.
                    ex.sendResponseHeaders(200, reply.length + 10); // the first answer is cut short
                    ex.getResponseBody().write(reply);
                    ex.close();
                    return;
                }
                ex.getResponseHeaders().set("X-Test", "yes");
                ex.sendResponseHeaders("POST".equals(ex.getRequestMethod()) ? 201 : 200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Sends the request as the client's startup ping does and waits for its completion task. */
    private static void await(HttpRequest req) throws InterruptedException {
        // The latch counts down in the completion task, so a request that never completes fails
        // the assertion after 10 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        req.send(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue("request did not complete", done.await(10, TimeUnit.SECONDS));
    }


    @Test
    public void postRunsBeforeTheNextQueuedRequest() throws Exception {
        Value one = Value.newArray().append(Value.pairWith("http_requests", Value.fromInt(1)));
        HttpRequest.loadConfig(one);
        try {
            HttpRequest post = new HttpRequest("POST", base + "/p");
            post.sendBody("x=1".getBytes(), null, null, null);
            // with one request at a time the next one starts only when the POST is done
            await(new HttpRequest("GET", base + "/after"));
            assertEquals(201, post.getResultCode());
            // The server set X-Test; the lookup by the lowercase name still finds it.
            assertEquals("yes", post.getResponseHeader("x-test"));
            assertEquals("POST /p application/x-www-form-urlencoded x=1", post.getBodyText());
        } finally {
            // The request limit is static config, so it is put back to 4 even when an assertion
            // fails.
            HttpRequest.loadConfig(Value.newArray().append(Value.pairWith("http_requests", Value.fromInt(4))));
        }
    }

    @Test
    public void refusedConnectionGivesErrorCode() throws Exception {
        // Binding port 0 and closing the socket leaves a port nothing listens on, so the
        // connection is refused and the request reports -103.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        HttpRequest req = new HttpRequest("GET", "http://127.0.0.1:" + port + "/");
        await(req);
        assertEquals(-103, req.getResultCode());
    }

    @Test
    public void aRequestSentAgainReportsOnlyItsNewResult() throws Exception {
        HttpRequest.loadConfig(Value.newArray().append(Value.pairWith("http_requests", Value.fromInt(1))));
        try {
            HttpRequest req = new HttpRequest("GET", base + "/flaky");
            req.send(null, null);
            // with one request at a time the next one starts only when the first is done
            await(new HttpRequest("GET", base + "/after"));
            // The short first reply gives -103 and no body text.
            assertEquals(-103, req.getResultCode());
            assertNull(req.getBodyText());
            // Sending the same object again counts as a second /flaky hit, which gets a full
            // reply, and the earlier error is replaced.
            await(req);
            assertEquals(200, req.getResultCode());
            assertEquals("OK", req.getStatusText());
            assertEquals("GET /flaky null ", req.getBodyText());
        } finally {
            HttpRequest.loadConfig(Value.newArray().append(Value.pairWith("http_requests", Value.fromInt(4))));
        }
    }

    @Test
    public void sendingAgainWhileTheWorkerRunsThrowsAndKeepsTheFirstCallback() throws Exception {
        HttpRequest req = new HttpRequest("GET", base + "/slow");
        final CountDownLatch done = new CountDownLatch(1);
        req.send(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            // Waits until the handler holds the request, so the worker is still running when send
            // is called again.
            assertTrue(slowEntered.await(10, TimeUnit.SECONDS));
            try {
                req.send(null);
                fail("sent twice");
            } catch (IllegalStateException expected) {
            }
        } finally {
            // Released in finally so the server thread is not left blocked if an assertion fails.
            slowRelease.countDown();
        }
        assertTrue("the first callback ran", done.await(10, TimeUnit.SECONDS));
        // The rejected second send left the first request to finish with 200.
        assertEquals(200, req.getResultCode());
    }
}
