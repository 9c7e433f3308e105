/*
 * Runs prepared requests on shared Apache HTTP clients and hands the raw response to a
 * caller-supplied transformer that builds the library's HttpResponse. The blocking request path
 * rewrites text-like response bodies through matching shims before transforming, and releases the
 * connection afterwards. Every asynchronous overload funnels into doRequestAsync, which starts the
 * shared async client if needed, times the call with a metrics timer and completes the given
 * future from the client callback. Success, failure and cancellation each log the request duration
 * unless the request is marked as S3 presigned.
 */
package io.github.ixreza.request;

import com.codahale.metrics.Timer;

import io.github.ixreza.http.HttpMethod;
import io.github.ixreza.http.HttpResponse;
import io.github.ixreza.http.async.Callback;
import io.github.ixreza.http.async.CallbackFuture;
import io.github.ixreza.http.exceptions.UnirestException;
import io.github.ixreza.http.options.Option;
import io.github.ixreza.http.options.Options;
import io.github.ixreza.http.options.ShimSpecification;
import io.github.ixreza.http.utils.ClientFactory;
import io.github.ixreza.http.utils.HeadersUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.util.EntityUtils;

class HttpClientHelper {

    public static <T> HttpResponse<T> request(
            HttpRequest request,
            Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer
    ) {
        HttpRequestBase requestObj = RequestPrep.prepareRequest(request, false);
        HttpClient client = ClientFactory.getHttpClient();

        try {
            org.apache.http.HttpResponse response = client.execute(requestObj);
            applyResponseShims(request, response);
            // The transformer runs inside this try, so its exceptions are wrapped too, and it must
            // read everything it needs from the response before the finally block releases the
            // connection.
            return transformer.apply(response);
        } catch (Exception e) {
            throw new UnirestException(e);
        } finally {
            requestObj.releaseConnection();
        }

    }

    private static void applyResponseShims(HttpRequest request, org.apache.http.HttpResponse response) {
        List<ShimSpecification> shims = fetchShims(request);
        if (shims.isEmpty()) {
            return;
        }
        HttpEntity entity = response.getEntity();
        // Binary bodies and bodies without a Content-Type are left untouched.
        if (entity == null || !isTextLike(entity)) {
            return;
        }
        ContentType contentType = ContentType.get(entity);
        Charset charset = charsetOf(contentType);

        // Reading the entity consumes its stream, so the body is buffered as bytes and a new
        // entity is set back once the read succeeds; a failed read returns without replacing the
        // entity.
        byte[] raw;
        try {
            raw = EntityUtils.toByteArray(entity);
        } catch (Exception e) {
            Options.getLogger().warn("Unable to read response body for shims, continuing without", e);
            return;
        }
        String original = new String(raw, charset);
        String rewritten = original;
        try {
            // If any shim throws, the results of earlier shims are discarded as well and the
            // original text is kept.
            rewritten = applyShims(request, shims, original);
        } catch (Exception e) {
            Options.getLogger().warn("Unable to apply response shims, continuing without", e);
        }

        // When no shim changed the text, the original bytes are restored rather than re-encoded,
        // so the body stays byte-for-byte identical even if decoding with the charset was lossy.
        response.setEntity(rewritten.equals(original)
                ? new ByteArrayEntity(raw, contentType)
                : asStringEntity(rewritten, charset, contentType));
    }

    private static String applyShims(HttpRequest request, List<ShimSpecification> shims, String body) {
        String rewritten = body;
        // Shims run in list order, each seeing the previous one's output, and an empty Optional
        // keeps the current text; for example, if the first returns "x" and the second returns
        // empty, the result is "x".
        for (ShimSpecification shim : shims) {
            rewritten = shim.replaceResponseBody(request, rewritten).orElse(rewritten);
        }
        return rewritten;
    }

    private static List<ShimSpecification> fetchShims(HttpRequest request) {
        // Shims run only when the request enables them and DISABLE_SHIMS is exactly Boolean.FALSE;
        // an unset option or any other value skips them all.
        if (!request.isShimEnabled() || !Boolean.FALSE.equals(Options.getOption(Option.DISABLE_SHIMS))) {
            return List.of();
        }
        List<ShimSpecification> shims = Options.getShims();
        if (shims == null || shims.isEmpty()) {
            return List.of();
        }
        // Matching uses the original URL when one is recorded and otherwise the current URL; with
        // neither, no shim applies.
        String url = request.getOriginalUrl() == null ? request.getUrl() : request.getOriginalUrl();
        if (url == null) {
            return List.of();
        }
        return shims.stream().filter(shim -> shim.requestMatches(request, url)).collect(Collectors.toList());
    }

    private static boolean isTextLike(HttpEntity entity) {
        ContentType contentType = ContentType.get(entity);
        if (contentType == null) {
            return false;
        }
        String mime = contentType.getMimeType().toLowerCase();
        // For example "application/vnd.api+json" and "TEXT/HTML" count as text, while "image/png"
        // does not.
        return mime.startsWith("text/") || mime.contains("json") || mime.contains("xml");
    }

    private static Charset charsetOf(ContentType contentType) {
        // For example "text/html; charset=ISO-8859-1" decodes as ISO-8859-1, while a plain
        // "application/json" falls back to UTF-8.
        return contentType != null && contentType.getCharset() != null
                ? contentType.getCharset()
                : StandardCharsets.UTF_8;
    }

    private static StringEntity asStringEntity(String body, Charset charset, ContentType contentType) {
        // The text is encoded with the charset used to decode it, and the original Content-Type is
        // copied over, since this constructor alone would report text/plain.
        StringEntity entity = new StringEntity(body, charset);
        if (contentType != null) {
            entity.setContentType(contentType.toString());
        }
        return entity;
    }
    /**
     * These overloads differ only in which future gets completed and in the method name used for
     * the duration log; a Callback is adapted through CallbackFuture.wrap, while the last overload
     * completes the caller's own future.
     */
    public static <T> CompletableFuture<HttpResponse<T>> requestAsync(HttpRequest httpRequest, Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer) {
        return doRequestAsync(httpRequest, transformer, new CompletableFuture<>(), null);
    }

    public static <T> CompletableFuture<HttpResponse<T>> requestAsync(HttpRequest httpRequest, Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer, String callOriginMethodName) {
        return doRequestAsync(httpRequest, transformer, new CompletableFuture<>(), callOriginMethodName);
    }

    public static <T> CompletableFuture<HttpResponse<T>> requestAsync(HttpRequest request, Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer, Callback<T> callback) {
        return doRequestAsync(request, transformer, CallbackFuture.wrap(callback), null);
    }

    public static <T> CompletableFuture<HttpResponse<T>> requestAsync(HttpRequest request, Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer, Callback<T> callback, String callOriginMethodName) {
        return doRequestAsync(request, transformer, CallbackFuture.wrap(callback), callOriginMethodName);
    }

    public static <T> CompletableFuture<HttpResponse<T>> requestAsync(HttpRequest request, Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer, CompletableFuture<HttpResponse<T>> callback) {
        return doRequestAsync(request, transformer, callback, null);
    }

    private static <T> CompletableFuture<HttpResponse<T>> doRequestAsync(HttpRequest request,
                                                                         Function<org.apache.http.HttpResponse, HttpResponse<T>> transformer,
                                                                         CompletableFuture<HttpResponse<T>> callback,
                                                                         String callOriginMethodName) {
        // A null future fails here, before any request is prepared or sent.
        Objects.requireNonNull(callback);

        HttpUriRequest requestObj = RequestPrep.prepareRequest(request, true);

        // The timer is fetched by name from the shared metric registry on each call and started
        // before submission, so it covers everything up to the client callback.
        Timer timer = Options.getMetricRegistry().timer("rest-request-time");
        final Timer.Context time = timer.time();

        // Unlike request, this path runs no response shims; the raw response goes straight to the
        // transformer.
        asyncClient().execute(requestObj, new FutureCallback<>() {
            @Override
            public void completed(org.apache.http.HttpResponse httpResponse) {
                try {
                    callback.complete(transformer.apply(httpResponse));
                } catch (Exception e) {
                    // Transformer errors are wrapped in UnirestException, whereas client failures
                    // in failed are passed on unwrapped.
                    callback.completeExceptionally(new UnirestException(e));
                } finally {
                    // Stopping the timer in finally ensures the duration is logged even if
                    // completing the future throws; stop returns nanoseconds.
                    logDuration(request, time.stop(), callOriginMethodName);
                }
            }

            @Override
            public void failed(Exception e) {
                try {
                    callback.completeExceptionally(e);
                } finally {
                    logDuration(request, time.stop(), callOriginMethodName);
                }
            }

            @Override
            public void cancelled() {
                try {
                    // Cancellation reaches the caller as an exceptional completion with the
                    // message "canceled".
                    callback.completeExceptionally(new UnirestException("canceled"));
                } finally {
                    logDuration(request, time.stop(), callOriginMethodName);
                }
            }
        });

        return callback;
    }

    private static CloseableHttpAsyncClient asyncClient() {
        CloseableHttpAsyncClient asyncHttpClient = ClientFactory.getAsyncHttpClient();
        // The shared async client is started lazily on first use; later calls find it running and
        // reuse it.
        if(!asyncHttpClient.isRunning()){
            asyncHttpClient.start();
        }
        return asyncHttpClient;
    }

    private static void logDuration(HttpRequest httpRequest, long duration, String methodName) {
        // Presigned S3 requests are never logged here.
        if (HeadersUtils.isS3PresignedRequest(httpRequest)) {
            return;
        }

        HttpMethod httpMethod = httpRequest.getHttpMethod();
        String originalUrl = httpRequest.getOriginalUrl();

        // For example, a stop value of 1,999,999 ns logs 1ms, since toMillis truncates; the method
        // name is null for overloads that do not pass one.
        Options.getLogger().info("{} {} {} Request Duration: {}ms", httpMethod, originalUrl, methodName, Duration.ofNanos(duration).toMillis());
    }

}
