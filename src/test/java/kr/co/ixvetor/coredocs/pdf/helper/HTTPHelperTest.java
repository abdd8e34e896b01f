package kr.co.ixvetor.coredocs.pdf.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HTTPHelperTest {
    private static HttpServer server;
    private static HttpServer otherOrigin;
    /**
     * Volatile because handler threads write it and the test thread reads it.
     */
    private static volatile String lastRequest;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A second server on another port is a different origin for redirect rules.
        otherOrigin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (HttpServer httpServer : new HttpServer[] {server, otherOrigin}) {
            httpServer.createContext("/target", exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                // A missing Authorization header is recorded as "null".
                lastRequest = exchange.getRequestMethod() + " " + body.length + " " + exchange.getRequestHeaders().getFirst("Authorization");
                respond(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            });
        }
        // /redirect/<code>[/other] : <code> 로 /target 에 보낸다 (other 면 다른 출처로)
        server.createContext("/redirect/", exchange -> {
            // "/redirect/307/other" splits to "", "redirect", "307", "other". Part 2 is the
            // status, and a fourth part selects the other origin.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // The request body is drained before the response is sent.
            exchange.getRequestBody().readAllBytes();
            HttpServer target = parts.length > 3 ? otherOrigin : server;
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + target.getAddress().getPort() + "/target");
            respond(exchange, Integer.parseInt(parts[2]), new byte[0]);
        });
        // /loop/<n> : n 번 리다이렉트한 뒤 응답한다
        server.createContext("/loop/", exchange -> {
            int count = Integer.parseInt(exchange.getRequestURI().getPath().substring("/loop/".length()));
            if (count == 0) {
                respond(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // A relative Location, resolved against the current URI.
            exchange.getResponseHeaders().set("Location", "/loop/" + (count - 1));
            respond(exchange, 302, new byte[0]);
        });
        server.createContext("/missing", exchange -> respond(exchange, 404, "no".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/large", exchange -> {
            // Length 0 means a chunked body of unknown size, so the client cannot reject it from
            // the headers.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream outputStream = exchange.getResponseBody()) {
                byte[] chunk = new byte[1024 * 1024];
                // Writes floor(limit / 1 MiB) + 1 chunks, which always exceeds MAX_RESPONSE_BYTES.
                for (int i = 0; i <= HTTPHelper.MAX_RESPONSE_BYTES / chunk.length; i++)
                    outputStream.write(chunk);
            } catch (IOException e) {
                // 클라이언트가 상한에서 끊는다
            }
        });
        server.start();
        otherOrigin.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        otherOrigin.stop(0);
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        // -1 tells HttpServer that there is no body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static String post(String path) throws IOException {
        byte[] body = HTTPHelper.post(uri(path), new byte[] {1, 2, 3}, "application/octet-stream", 5000,
                Map.of("Authorization", "Basic dGVzdDp0ZXN0"));
        assertEquals("ok", new String(body, StandardCharsets.UTF_8));
        return lastRequest;
    }

    @Test
    void redirectsAreFollowedByTheirRules() throws IOException {
        // On the same origin these statuses keep POST, its body and the Authorization header.
        for (String code : new String[] {"301", "302", "307", "308"})
            assertEquals("POST 3 Basic dGVzdDp0ZXN0", post("/redirect/" + code), code);
        // 303 switches to GET with no body, but the credentials stay.
        assertEquals("GET 0 Basic dGVzdDp0ZXN0", post("/redirect/303"));
        // A redirect to another origin keeps POST but drops Authorization.
        assertEquals("POST 3 null", post("/redirect/307/other"));

        // Five hops are allowed. The sixth is refused.
        assertEquals("ok", new String(HTTPHelper.get(uri("/loop/5")), StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> HTTPHelper.get(uri("/loop/6")));
        // A redirect from https down to http is refused.
        assertThrows(IOException.class, () -> HTTPHelper.toRedirectTarget(URI.create("https://127.0.0.1/a"), "http://127.0.0.1/b"));
        // A relative target inherits scheme and host.
        assertEquals(URI.create("https://127.0.0.1/b"), HTTPHelper.toRedirectTarget(URI.create("https://127.0.0.1/a"), "/b"));
    }

    @Test
    void failedAnswersAreIOExceptions() {
        assertThrows(IOException.class, () -> HTTPHelper.get(uri("/missing")));
        // A body larger than the limit fails instead of being truncated.
        assertThrows(IOException.class, () -> HTTPHelper.get(uri("/large")));
        // Schemes other than http(s) are rejected before any connection.
        assertThrows(IOException.class, () -> HTTPHelper.toURI("ftp://127.0.0.1/file"));
    }
}
