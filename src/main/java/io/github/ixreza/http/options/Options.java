package io.github.ixreza.http.options;

import com.codahale.metrics.MetricRegistry;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Options {

    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 60000;

    private static final Map<Option, Object> options = Collections.synchronizedMap(new EnumMap<>(Option.class));
    private static final List<ShimSpecification> shims = new CopyOnWriteArrayList<>();
    private static final MetricRegistry metricRegistry = new MetricRegistry();
    private static final Logger logger = LoggerFactory.getLogger("io.github.ixreza");

    private static volatile boolean automaticRetryEnabled = true;

    static {
        setOption(Option.DISABLE_SHIMS, false);
        init();
    }

    public static Object getOption(Option option) {
        return options.get(option);
    }

    /**
     * Sets an option. A change to the client settings takes effect at the next {@link #init()}.
     *
     * @param option the option to set
     * @param value its value, or null to unset it
     */
    public static void setOption(Option option, Object value) {
        options.put(option, value);
    }

    /**
     * Builds new sync and async clients from the current settings and stores them under
     * {@link Option#HTTPCLIENT} and {@link Option#ASYNCHTTPCLIENT}.
     */
    public static void init() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(intOption(Option.CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT))
                .setSocketTimeout(intOption(Option.SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT))
                .setProxy((HttpHost) getOption(Option.PROXY))
                .setRedirectsEnabled(!Boolean.FALSE.equals(getOption(Option.FOLLOW_REDIRECTS)))
                .setCookieSpec(Boolean.FALSE.equals(getOption(Option.COOKIE_MANAGEMENT)) ? CookieSpecs.IGNORE_COOKIES : null)
                .build();

        setOption(Option.HTTPCLIENT, HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setMaxConnTotal(intOption(Option.MAX_TOTAL, 0))
                .setMaxConnPerRoute(intOption(Option.MAX_PER_ROUTE, 0))
                .build());
        setOption(Option.ASYNCHTTPCLIENT, HttpAsyncClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setMaxConnTotal(intOption(Option.MAX_TOTAL, 0))
                .setMaxConnPerRoute(intOption(Option.MAX_PER_ROUTE, 0))
                .build());
    }

    private static int intOption(Option option, int defaultValue) {
        Object value = getOption(option);
        return value == null ? defaultValue : ((Number) value).intValue();
    }

    public static MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * @return the registered shims; add a shim to this list to register it
     */
    public static List<ShimSpecification> getShims() {
        return shims;
    }

    public static boolean isAutomaticRetryEnabled() {
        return automaticRetryEnabled;
    }

    public static void setAutomaticRetryEnabled(boolean automaticRetryEnabled) {
        Options.automaticRetryEnabled = automaticRetryEnabled;
    }
}
