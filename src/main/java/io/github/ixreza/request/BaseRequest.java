package io.github.ixreza.request;

import com.codahale.metrics.Timer;

import io.github.ixreza.http.Headers;
import io.github.ixreza.http.HttpMethod;
import io.github.ixreza.http.HttpResponse;
import io.github.ixreza.http.JsonNode;
import io.github.ixreza.http.ObjectMapper;
import io.github.ixreza.http.async.Callback;
import io.github.ixreza.http.exceptions.UnirestException;
import io.github.ixreza.http.options.Option;
import io.github.ixreza.http.options.Options;
import io.github.ixreza.http.utils.HeadersUtils;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Runs an HttpRequest synchronously with shims, one reconnect attempt and at most one automatic
 * retry. The async variants go straight to HttpClientHelper, without request shims or retries.
 */
public abstract class BaseRequest {
    public static final String RETRY_REASON_HEADER = "retry-reason";
    public static final String RETRY_AFTER_HEADER = "retry-after";

    public static final String RETRY_AFTER_HEADER_UPPER = "Retry-After";

    /**
     * Statuses 500 to 529 count as proxy-service errors. Statuses of 530 and above are retried
     * only when a retry-after header is present.
     */
    private static final int OFFSET_FOR_UPSTREAM_5XX = 30;
    private static final int TOO_MANY_REQUESTS = 429;

    private static final String TIMEOUT_TIP = "Your request failed due to %s timeout which is set up to %d ms" +
            "Please remember though that the maximum invocation time of your code is 240 seconds, read more on " +
            "https://docs.vendor.example/latest/get-started/limitations";
    private static final String CONNECT_TIMEOUT_TIP = String.format(TIMEOUT_TIP,
            "connect", Options.DEFAULT_CONNECTION_TIMEOUT);
    private static final String SOCKET_TIMEOUT_TIP = String.format(TIMEOUT_TIP,
            "socket", Options.DEFAULT_SOCKET_TIMEOUT);

    private final ResponseBuilder builder = new ResponseBuilder();

    protected HttpRequest httpRequest;
    /**
     * Retries need both this flag and the global Options setting to be on.
     */
    private boolean automaticRetryEnabled = true;
    protected boolean shimEnabled = true;

    protected BaseRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    protected BaseRequest() {
    }

    public HttpResponse<String> asString() throws UnirestException {
        return request(builder::asString, "asString");
    }

    public void setAutomaticRetryEnabled(boolean automaticRetryEnabled) {
        this.automaticRetryEnabled = automaticRetryEnabled;
    }

    public void setShimEnabled(boolean shimEnabled) {
        this.shimEnabled = shimEnabled;
    }

    public boolean isShimEnabled() {
        return this.shimEnabled;
    }

    private <T> HttpResponse<T> request(Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer,
                                        String callOriginMethodName) {
        HttpResponse<T> response = null;
        // The timer starts before shims are applied, so the logged duration includes shim time.
        // Through finally, it also includes failed attempts.
        Timer timer = Options.getMetricRegistry().timer("rest-request-time");
        Timer.Context time = timer.time();
        // Shims run only when this request allows them and DISABLE_SHIMS equals false.
        if (shimEnabled && Options.getOption(Option.DISABLE_SHIMS).equals(false)) {
            Options.getShims().forEach(shim -> httpRequest.checkAndApplyShim(shim));
        }
        try {
            response = HttpClientHelper.request(httpRequest, transformer);
        } catch (final IllegalStateException connectionPoolShutdown) {
            Options.init();

            response = HttpClientHelper.request(httpRequest, transformer);
        } catch (UnirestException unirestException) {
            // HttpClientHelper wraps every failure from execute in UnirestException, so a pool
            // shutdown usually arrives here as the cause and gets the same single reconnect.
            if (!isIllegalStateException(unirestException)) {
                if (HeadersUtils.isS3PresignedRequest(httpRequest)) {
                    throw unirestException;
                }

                // Other failures get a timeout tip in the log when the cause is a connect or
                // socket timeout, then are rethrown unchanged. S3 presigned requests skip this
                // logging.
                if (isConnectTimeout(unirestException)) {
                    Options.getLogger().error("Connection timed out to connect to {} {}. {}", httpRequest.getHttpMethod(),
                            httpRequest.getOriginalUrl(), CONNECT_TIMEOUT_TIP);
                } else if (isSocketTimeout(unirestException)) {
                    Options.getLogger().error("Socket connection timed out on receiving data - {} {}. {}",
                            httpRequest.getHttpMethod(), httpRequest.getOriginalUrl(), SOCKET_TIMEOUT_TIP);
                }

                throw unirestException;
            }
            Options.init();
            response = HttpClientHelper.request(httpRequest, transformer);
        } finally {
            // Timer.Context.stop returns nanoseconds, which logDuration converts, e.g.
            // 1,500,000,000 ns to 1500 ms.
            logDuration(time.stop(), callOriginMethodName);
        }

        int retryInSeconds = shouldRequestBeRetried(response);

        // A zero or negative delay means no retry. The retry runs once after the wait, and its
        // response is returned without another retry check or error logging.
        if (retryInSeconds > 0) {
            logAndWaitBeforeRetry(response, retryInSeconds);

            return HttpClientHelper.request(httpRequest, transformer);
        } else {
            logErrorConditions(response);

            return response;
        }
    }

    public CompletableFuture<HttpResponse<String>> asStringAsync() {
        return HttpClientHelper.requestAsync(httpRequest, builder::asString, "asStringAsync");
    }

    public CompletableFuture<HttpResponse<String>> asStringAsync(Callback<String> callback) {
        return HttpClientHelper.requestAsync(httpRequest, builder::asString, callback, "asStringAsync");
    }

    public HttpResponse<JsonNode> asJson() throws UnirestException {
        return request(builder::asJson, "asJson");
    }

    public CompletableFuture<HttpResponse<JsonNode>> asJsonAsync() {
        return HttpClientHelper.requestAsync(httpRequest, builder::asJson, "asJsonAsync");
    }

    public CompletableFuture<HttpResponse<JsonNode>> asJsonAsync(Callback<JsonNode> callback) {
        return HttpClientHelper.requestAsync(httpRequest, builder::asJson, callback, "asJsonAsync");
    }

    public <T> HttpResponse<T> asObject(Class<? extends T> t) throws UnirestException {
        return request(r -> builder.asObject(r, t), "asObject");
    }

    public <T> CompletableFuture<HttpResponse<T>> asObjectAsync(Class<? extends T> responseClass) {
        return HttpClientHelper.requestAsync(httpRequest, r -> builder.asObject(r, responseClass), "asObjectAsync");
    }

    public <T> CompletableFuture<HttpResponse<T>> asObjectAsync(Class<? extends T> responseClass, Callback<T> callback) {
        return HttpClientHelper.requestAsync(httpRequest, r -> builder.asObject(r, responseClass), callback, "asObjectAsync");
    }

    public HttpResponse<InputStream> asBinary() throws UnirestException {
        return request(builder::asBinary, "asBinary");
    }

    public CompletableFuture<HttpResponse<InputStream>> asBinaryAsync() {
        return HttpClientHelper.requestAsync(httpRequest, builder::asBinary, "asBinaryAsync");
    }

    public CompletableFuture<HttpResponse<InputStream>> asBinaryAsync(Callback<InputStream> callback) {
        return HttpClientHelper.requestAsync(httpRequest, builder::asBinary, callback, "asBinaryAsync");
    }

    /**
     * An interrupt ends the wait early and is logged; the retry still goes ahead.
     */
    private static void waitBeforeRetry(int delayInSeconds) {
        try {
            TimeUnit.SECONDS.sleep(delayInSeconds);
        } catch (InterruptedException e) {
            Options.getLogger().error("Failed to wait " + delayInSeconds + "s before retrying the request");
        }
    }

    private void logRetryMessage(HttpResponse response, int delaySeconds) {
        if (HeadersUtils.isS3PresignedRequest(httpRequest)) {
            return;
        }

        Options.getLogger().warn("{} request to {} returned an error code: {}, retrying in {}s...",
                httpRequest.getHttpMethod(), httpRequest.getOriginalUrl(), response.getRawStatusCode(), delaySeconds);
    }

    /**
     * Returns the delay in seconds, or -1 for no retry. Retried statuses are 429, 500 to 529
     * except 504, and 530 or above when the lowercase retry-after key is present.
     */
    private int shouldRequestBeRetried(HttpResponse response) {
        if (!automaticRetryEnabled || !Options.isAutomaticRetryEnabled()) {
            return -1;
        }
        int statusCode = response.getRawStatusCode();
        Headers headers = response.getHeaders();

        boolean atlassianRateLimitHeader = headers.containsKey(RETRY_AFTER_HEADER) && statusCode >= 500 + OFFSET_FOR_UPSTREAM_5XX;

        boolean proxyService5xxResponse = (statusCode >= 500 && statusCode < 500 + OFFSET_FOR_UPSTREAM_5XX);

        if (statusCode != TOO_MANY_REQUESTS && !atlassianRateLimitHeader && (!proxyService5xxResponse || statusCode == 504)) {
            return -1;
        }

        // The lowercase header wins over Retry-After. With neither header the delay is 1 second,
        // e.g. a 503 without headers waits 1s.
        List<String> headerValues = headers.getOrDefault(RETRY_AFTER_HEADER, headers.getOrDefault(RETRY_AFTER_HEADER_UPPER, List.of("1")));

        return parseDuration(headerValues);
    }

    /**
     * Only the first value is read. Non-numeric text such as an HTTP date falls back to 1 second.
     * An empty list gives -1, so there is no retry.
     */
    private static int parseDuration(List<String> headerValues) {
        if (!headerValues.isEmpty()) {
            try {
                return Integer.parseInt(headerValues.get(0), 10);
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * putIfAbsent keeps a retry-reason already on the request, so the retried request carries the
     * status that triggered it, e.g. 429.
     */
    private void putRetryHeader(HttpResponse response) {
        httpRequest.headers.putIfAbsent(RETRY_REASON_HEADER, Collections.singletonList(String.valueOf(response.getRawStatusCode())));
    }

    /**
     * The header is added after the wait and before the retry is sent.
     */
    private void logAndWaitBeforeRetry(HttpResponse response, int delayInSeconds) {
        logRetryMessage(response, delayInSeconds);

        waitBeforeRetry(delayInSeconds);

        putRetryHeader(response);
    }

    private static boolean isIllegalStateException(UnirestException unirestException) {
        return unirestException.getCause() instanceof IllegalStateException;
    }

    private static boolean isConnectTimeout(UnirestException unirestException) {
        return unirestException.getCause() instanceof ConnectTimeoutException;
    }

    private static boolean isSocketTimeout(UnirestException unirestException) {
        return unirestException.getCause() instanceof SocketTimeoutException;
    }

    private void logDuration(long duration, String methodName) {
        if (HeadersUtils.isS3PresignedRequest(httpRequest)) {
            return;
        }

        HttpMethod httpMethod = httpRequest.getHttpMethod();
        String originalUrl = httpRequest.getOriginalUrl();

        Options.getLogger().info("{} {} {} Request Duration: {}ms", httpMethod, originalUrl, methodName, Duration.ofNanos(duration).toMillis());
    }

    /**
     * This only logs: nothing here changes the response, and any failure while reading the body is
     * swallowed.
     */
    private <T> void logErrorConditions(@Nullable HttpResponse<T> response) {
        if (response == null) {
            return;
        }

        if (response.getStatus() >= 400 && !HeadersUtils.isS3PresignedRequest(httpRequest)) {
            Options.getLogger().warn("{} request to {} returned an error code: {}",
                    httpRequest.getHttpMethod(), httpRequest.getOriginalUrl(), response.toString());
        }

        // For a 400 whose errors map holds a message about the field screen, a hint is logged. A
        // non-map errors value throws ClassCastException, which the catch absorbs.
        if (response.getStatus() == 400 && response.getBody() != null && !HeadersUtils.isS3PresignedRequest(httpRequest)) {
            try {
                Map body = extractBody(response.getBody());

                if (body != null && body.containsKey("errors") && body.get("errors") != null) {
                    Map errors = (Map) body.get("errors");

                    boolean notOnAppropriateScreen = errors.values().stream()
                            .filter(String.class::isInstance)
                            .filter(it -> ((String) it).contains("not on the appropriate screen"))
                            .findAny()
                            .isPresent();

                    if (notOnAppropriateScreen) {
                        Options.getLogger().error("Please use the ScriptRunner user to complete this task not the Initiating User." +
                                "\nSee https://docs.atlassian.com/jira/REST/cloud/#api/2/issue-editIssue for more information." +
                                "\nIf you are using the ScriptRunner user then check the Field Configuration \n");
                    }
                }
            } catch (Exception e) {
                // Ignore body extraction error
            }
        }
    }

    /**
     * An InputStream body gives an empty map, so the stream is not consumed for logging. Other
     * bodies, such as a JsonNode, are turned into text and parsed with the configured
     * ObjectMapper.
     */
    private <T> Map extractBody(T body) {
        if (body instanceof Map) {
            return (Map) body;
        } else if (body instanceof InputStream) {
            return new HashMap();
        } else {
            ObjectMapper objectMapper = (ObjectMapper) Options.getOption(Option.OBJECT_MAPPER);
            String responseBody = body.toString();

            return objectMapper.readValue(responseBody, Map.class);
        }
    }

}
