/*
 * Stand-in for the KineticSDK collector server, which can't be reached from here.
 * An HTTP server on 127.0.0.1 that takes the POSTs, inflates each deflated body with the JDK,
 * keeps the JSON payloads and Content-Encoding headers in the order received, and answers 200.
 */
package a.ki.kineticsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

public class CollectorServer {

    public final List<String> payloads = new CopyOnWriteArrayList<>();
    public final List<String> contentEncodings = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Listens on the given port of 127.0.0.1 (0: any free port). */
    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/inflate/android";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = new InflaterInputStream(exchange.getRequestBody())) {
            contentEncodings.add(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            payloads.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
