package io.github.ixreza.request;

import io.github.ixreza.http.Headers;
import io.github.ixreza.http.HttpMethod;
import io.github.ixreza.http.options.ShimSpecification;
import io.github.ixreza.request.body.Body;

import java.util.List;
import java.util.Map;

public class HttpRequest extends BaseRequest {

    private final HttpMethod httpMethod;
    private final String originalUrl;
    private String url;
    private Body body;
    final Headers headers = new Headers();

    /**
     * Create a request
     *
     * @param method the HTTP method
     * @param url the URL to send it to
     */
    public HttpRequest(HttpMethod method, String url) {
        this.httpRequest = this;
        this.httpMethod = method;
        this.originalUrl = url;
        this.url = url;
    }

    public HttpRequest header(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public HttpRequest body(Body body) {
        this.body = body;
        return this;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * @return the URL to send, which a shim may have replaced
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the URL the request was created with
     */
    public String getOriginalUrl() {
        return originalUrl;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public Body getBody() {
        return body;
    }

    /**
     * Applies a shim's URL and body replacements when it matches this request
     *
     * @param shim the shim to apply
     */
    public void checkAndApplyShim(ShimSpecification shim) {
        if (!shim.requestMatches(this, url)) {
            return;
        }
        url = shim.replaceUrl(this, url).orElse(url);
        if (body != null) {
            body = shim.replaceBody(this).orElse(body);
        }
    }
}
