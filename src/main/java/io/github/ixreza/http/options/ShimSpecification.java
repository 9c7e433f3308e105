package io.github.ixreza.http.options;

import io.github.ixreza.request.HttpRequest;
import io.github.ixreza.request.body.Body;

import java.util.Optional;

/**
 * A hook that rewrites requests and responses. requestMatches picks the requests it applies to.
 * Each hook defaults to an empty Optional, which keeps the current value unchanged.
 */
public interface ShimSpecification {
    /**
     *
     * @param httpRequest the Http request object
     * @param url which could have been changed by another shim
     * @return TRUE if the shim need to be applied
     */
    boolean requestMatches(HttpRequest httpRequest, String url);

    /**
     * this hook is applied every time a request is executed
     * @param httpRequest the original Http request object
     * @param url which could have been changed by another shim
     * @return an Optional replacement for URL
     */
    default Optional<String> replaceUrl(HttpRequest httpRequest, String url) {
        return Optional.empty();
    }

    /**
     * this hook is applied given the request has a body
     * @param httpRequest the original Http request object
     * @return an Optional replacement for the Body
     */
    default Optional<Body> replaceBody(HttpRequest httpRequest) {
        return Optional.empty();
    }

    /**
     * this hook is applied given the request returned a text-like response body
     * @param originalRequest the original Http request that this response belongs to
     * @param body the original response body
     * @return an Optional replacement for the Body
     */
    default Optional<String> replaceResponseBody(HttpRequest originalRequest, String body) {
        // Response shims run in list order, and each one receives the text left by the previous
        // shim.
        return Optional.empty();
    }


}
