/*
 * Holds a retry policy for HTTP requests: how many retries, the initial delay, and which
 * IOExceptions count as retryable, plus factories for OkHttp interceptors that apply it.
 * SYSTEM_DEFAULT reads its count and delay from JVM system properties once at class load. The
 * predicate-only constructor borrows those default values, and each interceptor receives the
 * policy itself and queries it.
 */
package com.melnevo.core.rest.client.retry;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.function.Predicate;

import okhttp3.Interceptor;

import org.jetbrains.annotations.VisibleForTesting;

public class HttpRequestRetryPolicy {

    private static final String RETRY_ATTEMPTS_PROPERTY_NAME = "com.melnevo.client.request-retry.attempts";
    private static final String RETRY_DELAY_PROPERTY_NAME = "com.melnevo.client.request-retry.delay-millis";

    /**
     * Integer.getInteger falls back to the default when the property is unset or not a parseable
     * integer, so -Dcom.melnevo.client.request-retry.attempts=5 gives 5 retries with 1000 ms
     * delay, and no properties give 3 and 1000 ms.
     */
    public static final HttpRequestRetryPolicy SYSTEM_DEFAULT = new HttpRequestRetryPolicy(
            Integer.getInteger(RETRY_ATTEMPTS_PROPERTY_NAME, 3),
            Duration.ofMillis(Integer.getInteger(RETRY_DELAY_PROPERTY_NAME, 1000))
    );

    private final int numberOfRetries;
    public final Duration initialDelay;
    private final Predicate<IOException> retryPredicate;

    public HttpRequestRetryPolicy(int numberOfRetries, Duration initialDelay,
                                  Predicate<IOException> retryPredicate) {
        this.numberOfRetries = numberOfRetries;
        this.initialDelay = initialDelay;
        this.retryPredicate = retryPredicate;
    }

    public HttpRequestRetryPolicy(int numberOfRetries, Duration initialDelay) {
        this(numberOfRetries, initialDelay, HttpRequestRetryPolicy::isDefaultRetryableException);
    }

    public HttpRequestRetryPolicy(Predicate<IOException> retryPredicate) {
        this(SYSTEM_DEFAULT.numberOfRetries, SYSTEM_DEFAULT.initialDelay, retryPredicate);
    }

    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    public Duration getInitialDelay() {
        return initialDelay;
    }

    /**
     * Whether the given {@link IOException} should be retried under this policy.
     */
    public boolean isExceptionToRetry(IOException e) {
        return retryPredicate.test(e);
    }

    private static boolean isDefaultRetryableException(IOException e) {
        // Cases are tried in order, so any SocketTimeoutException is retried whatever its message;
        // the other two match by substring, so "Connection reset by peer" is retried too.
        return switch (e) {
            // socket timeout of the request
            case SocketTimeoutException ignored -> true;
            // connection got reset
            case SocketException se when hasMessage(se, "Connection reset") -> true;
            // stream ended unexpectedly
            case IOException ioe when hasMessage(ioe, "unexpected end of stream") -> true;
            default -> false;
        };
    }

    private static boolean hasMessage(IOException e, String substring) {
        String message = e.getMessage();
        // An exception without a message never matches, so it is not retried unless it is a socket
        // timeout.
        return message != null && message.contains(substring);
    }

    /**
     * @return an {@link Interceptor} applying this policy. See {@link HttpRequestRetryInterceptor} for details on what
     * exactly happens during request retry.
     */
    public Interceptor createInterceptor() {
        return new HttpRequestRetryInterceptor(this);
    }

    /**
     * Same as the public factory, but hands the given sleeper to the interceptor.
     */
    @VisibleForTesting
    Interceptor createInterceptor(HttpRequestRetryInterceptor.ISleeper sleeper) {
        return new HttpRequestRetryInterceptor(this, sleeper);
    }
}
