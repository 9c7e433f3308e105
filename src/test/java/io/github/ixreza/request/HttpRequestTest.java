package io.github.ixreza.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.ixreza.http.HttpMethod;
import io.github.ixreza.http.HttpResponse;
import io.github.ixreza.http.JsonNode;
import io.github.ixreza.http.ObjectMapper;
import io.github.ixreza.http.async.Callback;
import io.github.ixreza.http.exceptions.UnirestException;
import io.github.ixreza.http.options.Option;
import io.github.ixreza.http.options.Options;
import io.github.ixreza.http.options.ShimSpecification;
import io.github.ixreza.request.body.Body;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpRequestTest {

    private static final AtomicInteger flakyHits = new AtomicInteger();
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            exchange.getResponseHeaders().add("X-Method", exchange.getRequestMethod());
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (name.startsWith("X-")) {
                    exchange.getResponseHeaders().put("Echo-" + name, values);
                }
            });
            respond(exchange, 201, exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        });
        server.createContext("/json", exchange -> respond(exchange, 200, "application/json", "[1, {\"a\": \"b\"}]".getBytes()));
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            respond(exchange, 200, "text/plain", "late".getBytes());
        });
        server.createContext("/flaky", exchange -> {
            flakyHits.incrementAndGet();
            String reason = exchange.getRequestHeaders().getFirst("retry-reason");
            if (reason != null) {
                respond(exchange, 200, "text/plain", reason.getBytes());
                return;
            }
            String[] query = exchange.getRequestURI().getQuery().split(",");
            if (query.length > 1) {
                exchange.getResponseHeaders().add("retry-after", query[1]);
            }
            respond(exchange, Integer.parseInt(query[0]), "text/plain", "failed".getBytes());
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @AfterEach
    void resetOptions() {
        Options.getShims().clear();
        Options.setOption(Option.DISABLE_SHIMS, false);
        Options.setOption(Option.DEFAULT_HEADERS, null);
        Options.setOption(Option.OBJECT_MAPPER, null);
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Body text(String text) {
        return () -> new StringEntity(text, ContentType.create("text/plain", StandardCharsets.UTF_8));
    }

    private static HttpRequest post(String path, String body) {
        return new HttpRequest(HttpMethod.POST, url(path)).body(text(body));
    }

    @Test
    void asStringSendsMethodHeadersAndBodyAndIsTimed() {
        Options.setOption(Option.DEFAULT_HEADERS, Map.of("X-Test", List.of("default"), "X-Default", List.of("default")));
        long timed = Options.getMetricRegistry().timer("rest-request-time").getCount();

        HttpResponse<String> response = post("/echo", "héllo").header("x-test", "mine").asString();

        assertEquals(201, response.getStatus());
        assertEquals(List.of("POST"), response.getHeaders().get("X-Method"));
        assertEquals(List.of("mine"), response.getHeaders().get("Echo-X-Test"));
        assertEquals(List.of("default"), response.getHeaders().get("Echo-X-Default"));
        assertEquals("héllo", response.getBody());
        assertEquals(timed + 1, Options.getMetricRegistry().timer("rest-request-time").getCount());
    }

    @Test
    void asJsonReadsAnArray() {
        JsonNode body = new HttpRequest(HttpMethod.GET, url("/json")).asJson().getBody();

        assertTrue(body.isAnArray());
        assertEquals("b", body.getArray().getJSONObject(1).getString("a"));
    }

    @Test
    void asObjectReadsThroughTheCallersObjectMapper() {
        Options.setOption(Option.OBJECT_MAPPER, new MapMapper());

        HttpResponse<Map> response = post("/echo", "{\"name\": \"ixreza\"}").asObject(Map.class);

        assertEquals("ixreza", response.getBody().get("name"));
    }

    @Test
    void asBinaryKeepsEveryByte() throws IOException {
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }

        InputStream body = new HttpRequest(HttpMethod.PUT, url("/echo")).body(() -> new ByteArrayEntity(bytes)).asBinary().getBody();

        assertArrayEquals(bytes, body.readAllBytes());
    }

    @Test
    void asyncFutureCompletesWithTheResponseOrTheFailureToReadIt() throws Exception {
        HttpResponse<String> response = new HttpRequest(HttpMethod.GET, url("/json")).asStringAsync().get(10, TimeUnit.SECONDS);

        assertEquals(200, response.getStatus());
        assertEquals("[1, {\"a\": \"b\"}]", response.getBody());
        CompletableFuture<HttpResponse<JsonNode>> notJson = post("/echo", "not json").asJsonAsync();
        ExecutionException e = assertThrows(ExecutionException.class, () -> notJson.get(10, TimeUnit.SECONDS));
        assertInstanceOf(UnirestException.class, e.getCause());
    }

    @Test
    void asyncCallbackIsCalledOnSuccessAndOnFailure() throws Exception {
        RecordingCallback<JsonNode> answered = new RecordingCallback<>();
        new HttpRequest(HttpMethod.GET, url("/json")).asJsonAsync(answered).get(10, TimeUnit.SECONDS);
        assertEquals(2, answered.response.getBody().getArray().length());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = socket.getLocalPort();
        }
        RecordingCallback<String> refused = new RecordingCallback<>();
        CompletableFuture<HttpResponse<String>> future =
                new HttpRequest(HttpMethod.GET, "http://127.0.0.1:" + closedPort + "/").asStringAsync(refused);
        assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS));
        assertInstanceOf(UnirestException.class, refused.failure);
    }

    @Test
    void matchingShimsRewriteTheUrlAndBodyAndOthersChangeNothing() {
        Options.getShims().add(new PathShim("/old", "/echo", "shimmed"));
        Options.getShims().add(new PathShim("/nowhere", "/missing", "wrong"));
        HttpRequest request = post("/old", "original");

        HttpResponse<String> response = request.asString();

        assertEquals(201, response.getStatus());
        assertEquals("shimmed", response.getBody());
        assertEquals(url("/old"), request.getOriginalUrl());
        assertEquals(url("/echo"), request.getUrl());
    }

    @Test
    void responseShimsRewriteTextBodiesOnly() throws IOException {
        Options.getShims().add(new PathShim("/echo", "/echo", null));

        assertEquals("hello shim", post("/echo", "hello world").asString().getBody());
        InputStream binary = new HttpRequest(HttpMethod.POST, url("/echo"))
                .body(() -> new ByteArrayEntity("hello world".getBytes(), ContentType.APPLICATION_OCTET_STREAM))
                .asBinary().getBody();
        assertEquals("hello world", new String(binary.readAllBytes()));
    }

    @Test
    void shimsTurnedOffLeaveUrlAndBodiesAsTheyAre() {
        Options.getShims().add(new PathShim("/echo", "/missing", "shimmed world"));

        Options.setOption(Option.DISABLE_SHIMS, true);
        assertEquals("hello world", post("/echo", "hello world").asString().getBody());
        Options.setOption(Option.DISABLE_SHIMS, false);

        HttpRequest request = post("/echo", "hello world");
        request.setShimEnabled(false);
        assertEquals("hello world", request.asString().getBody());
        assertEquals(404, post("/echo", "hello world").asString().getStatus());
    }

    @Test
    void retriesRateLimitsAndServerErrorsOnceButNot504OrWhenTurnedOff() {
        assertRetried("429", "429");
        assertRetried("530,1", "530");

        assertNotRetried(new HttpRequest(HttpMethod.GET, url("/flaky?504")), 504);
        HttpRequest turnedOff = new HttpRequest(HttpMethod.GET, url("/flaky?503"));
        turnedOff.setAutomaticRetryEnabled(false);
        assertNotRetried(turnedOff, 503);
        Options.setAutomaticRetryEnabled(false);
        try {
            assertNotRetried(new HttpRequest(HttpMethod.GET, url("/flaky?503")), 503);
        } finally {
            Options.setAutomaticRetryEnabled(true);
        }
    }

    private static void assertRetried(String query, String reason) {
        flakyHits.set(0);
        long start = System.nanoTime();

        HttpResponse<String> response = new HttpRequest(HttpMethod.GET, url("/flaky?" + query)).asString();

        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1));
        assertEquals(2, flakyHits.get());
        assertEquals(200, response.getStatus());
        assertEquals(reason, response.getBody());
    }

    private static void assertNotRetried(HttpRequest request, int status) {
        flakyHits.set(0);
        assertEquals(status, request.asString().getStatus());
        assertEquals(1, flakyHits.get());
    }

    @Test
    void aShutDownPoolIsReplacedByFreshClients() throws IOException {
        CloseableHttpClient closed = (CloseableHttpClient) Options.getOption(Option.HTTPCLIENT);
        closed.close();

        assertEquals(201, post("/echo", "again").asString().getStatus());
        assertNotSame(closed, Options.getOption(Option.HTTPCLIENT));
    }

    @Test
    void aLateAnswerFailsWithASocketTimeout() {
        Options.setOption(Option.SOCKET_TIMEOUT, 300);
        Options.init();
        try {
            UnirestException e = assertThrows(UnirestException.class,
                    () -> new HttpRequest(HttpMethod.GET, url("/slow")).asString());
            assertInstanceOf(SocketTimeoutException.class, e.getCause());
        } finally {
            Options.setOption(Option.SOCKET_TIMEOUT, null);
            Options.init();
        }
    }

    /** Matches URLs that hold a path, which it replaces; replaces the body when given one, and "world" in a response. */
    private static class PathShim implements ShimSpecification {
        private final String path;
        private final String newPath;
        private final String body;

        PathShim(String path, String newPath, String body) {
            this.path = path;
            this.newPath = newPath;
            this.body = body;
        }

        public boolean requestMatches(HttpRequest httpRequest, String url) {
            return url.contains(path);
        }

        public Optional<String> replaceUrl(HttpRequest httpRequest, String url) {
            return Optional.of(url.replace(path, newPath));
        }

        public Optional<Body> replaceBody(HttpRequest httpRequest) {
            return Optional.ofNullable(body).map(HttpRequestTest::text);
        }

        public Optional<String> replaceResponseBody(HttpRequest originalRequest, String responseBody) {
            return Optional.of(responseBody.replace("world", "shim"));
        }
    }

    private static class MapMapper implements ObjectMapper {
        public <T> T readValue(String value, Class<T> valueType) {
            return valueType.cast(new JSONObject(value).toMap());
        }

        public String writeValue(Object value) {
            return new JSONObject(value).toString();
        }
    }

    private static class RecordingCallback<T> implements Callback<T> {
        volatile HttpResponse<T> response;
        volatile UnirestException failure;

        public void completed(HttpResponse<T> httpResponse) {
            response = httpResponse;
        }

        public void failed(UnirestException e) {
            failure = e;
        }
    }
}
