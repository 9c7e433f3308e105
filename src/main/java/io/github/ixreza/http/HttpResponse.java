package io.github.ixreza.http;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public class HttpResponse<T> {

    private final int status;
    private final String statusText;
    private final Headers headers = new Headers();
    private final T body;

    /**
     * Create a response from the one Apache HttpClient received
     *
     * @param response the received response
     * @param body the response body, already read, or null when there is none
     */
    public HttpResponse(org.apache.http.HttpResponse response, T body) {
        StatusLine statusLine = response.getStatusLine();
        this.status = statusLine.getStatusCode();
        this.statusText = statusLine.getReasonPhrase();
        for (Header header : response.getAllHeaders()) {
            headers.add(header.getName(), header.getValue());
        }
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public int getRawStatusCode() {
        return status;
    }

    public Headers getHeaders() {
        return headers;
    }

    public T getBody() {
        return body;
    }

    public String toString() {
        return status + " " + statusText;
    }
}
