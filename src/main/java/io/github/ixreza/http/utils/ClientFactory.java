package io.github.ixreza.http.utils;

import io.github.ixreza.http.options.Option;
import io.github.ixreza.http.options.Options;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

public class ClientFactory {

    public static HttpClient getHttpClient() {
        return (HttpClient) Options.getOption(Option.HTTPCLIENT);
    }

    public static CloseableHttpAsyncClient getAsyncHttpClient() {
        return (CloseableHttpAsyncClient) Options.getOption(Option.ASYNCHTTPCLIENT);
    }
}
