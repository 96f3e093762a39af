/*
 * Runs a JDK HttpServer on a free loopback port that answers each request, turns its URI into a
 * map and queues it for the test thread. A test points the client at url(), may queue failure
 * statuses with failNext, reads measurements in arrival order with next, and closes the collector
 * afterwards.
 */
package uk.co.quarator.echo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A measurement collector on 127.0.0.1 for the tests. Each request's query comes back as a map,
 * with the request URI under "_request".
 */
public class Collector implements AutoCloseable {
    private final HttpServer server;
    /**
     * The server thread fills this queue and the test thread drains it, hence a blocking queue.
     */
    private final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    private final Queue<Integer> failures = new ConcurrentLinkedQueue<>();

    public Collector() throws IOException {
        // Port 0 lets the system pick a free port; port() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answer before the test sees the request, so that closing the collector cuts no answer
            Integer status = failures.poll();
            // -1 means no response body; each queued failure is used by exactly one request, in
            // order.
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
            received.add(parse(exchange.getRequestURI().toString()));
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/c";
    }

    /** The next request is answered with a server error. */
    public void failNext() {
        failures.add(500);
    }

    public Map<String, String> next() throws InterruptedException {
        // Waits up to ten seconds, then fails the test rather than returning null.
        Map<String, String> measurement = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no measurement reached the collector", measurement);
        return measurement;
    }

    public void assertNothingArrives() throws InterruptedException {
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Map<String, String> parse(String request) throws UnsupportedEncodingException {
        Map<String, String> measurement = new HashMap<>();
        measurement.put("_request", request);
        // With no '?', indexOf gives -1, so the whole URI is parsed as the query. For example,
        // "/c?a=1&b" gives a="1" and b="", and a later duplicate key wins.
        String query = request.substring(request.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            measurement.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return measurement;
    }
}
