package io.github.ixreza.http.async;

import io.github.ixreza.http.HttpResponse;
import io.github.ixreza.http.exceptions.UnirestException;

public interface Callback<T> {

    /**
     * Called when the response has arrived and been read
     *
     * @param response the response
     */
    void completed(HttpResponse<T> response);

    /**
     * Called when the request could not be sent or its response not read
     *
     * @param e what went wrong
     */
    void failed(UnirestException e);
}
