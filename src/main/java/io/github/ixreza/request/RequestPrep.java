package io.github.ixreza.request;

import io.github.ixreza.http.options.Option;
import io.github.ixreza.http.options.Options;

import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

class RequestPrep {

    /**
     * Builds the Apache request for a request's method, current URL, headers and body.
     * The sync and async clients take the same request.
     *
     * @param request the request to send
     * @param async whether the async client sends it
     * @return the Apache request
     */
    @SuppressWarnings("unchecked")
    static HttpRequestBase prepareRequest(HttpRequest request, boolean async) {
        HttpRequestBase requestObj = create(request);

        request.getHeaders().forEach((name, values) -> values.forEach(value -> requestObj.addHeader(name, value)));
        Map<String, List<String>> defaultHeaders = (Map<String, List<String>>) Options.getOption(Option.DEFAULT_HEADERS);
        if (defaultHeaders != null) {
            defaultHeaders.forEach((name, values) -> {
                if (!requestObj.containsHeader(name)) {
                    values.forEach(value -> requestObj.addHeader(name, value));
                }
            });
        }

        if (request.getBody() != null && requestObj instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) requestObj).setEntity(request.getBody().getEntity());
        }
        return requestObj;
    }

    private static HttpRequestBase create(HttpRequest request) {
        String url = request.getUrl();
        switch (request.getHttpMethod()) {
            case POST:
                return new HttpPost(url);
            case PUT:
                return new HttpPut(url);
            case PATCH:
                return new HttpPatch(url);
            case DELETE:
                return new HttpDelete(url);
            case HEAD:
                return new HttpHead(url);
            case OPTIONS:
                return new HttpOptions(url);
            default:
                return new HttpGet(url);
        }
    }
}
