package io.github.ixreza.http.async;

import io.github.ixreza.http.HttpResponse;
import io.github.ixreza.http.exceptions.UnirestException;

import java.util.concurrent.CompletableFuture;

public class CallbackFuture {

    /**
     * Wraps a callback in a future that calls it when the future completes
     *
     * @param callback the callback to call
     * @param <T> the type of the response body
     * @return a future that calls the callback before it completes
     */
    public static <T> CompletableFuture<HttpResponse<T>> wrap(Callback<T> callback) {
        return new CompletableFuture<>() {
            @Override
            public boolean complete(HttpResponse<T> response) {
                callback.completed(response);
                return super.complete(response);
            }

            @Override
            public boolean completeExceptionally(Throwable e) {
                callback.failed(e instanceof UnirestException ? (UnirestException) e : new UnirestException(e));
                return super.completeExceptionally(e);
            }
        };
    }
}
