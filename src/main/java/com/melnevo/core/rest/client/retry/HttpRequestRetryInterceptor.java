package com.melnevo.core.rest.client.retry;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Proceeds with the request and, while it fails with an {@link IOException} that the {@link HttpRequestRetryPolicy}
 * accepts, retries it up to {@link HttpRequestRetryPolicy#getNumberOfRetries()} times. It waits the policy's initial
 * delay before the first retry and twice the previous wait before each further one. An exception not to retry, or
 * the one after the last retry, is thrown; an interrupted wait ends the retrying with an
 * {@link InterruptedIOException}.
 */
class HttpRequestRetryInterceptor implements Interceptor {

    /**
     * Waits between two tries.
     */
    interface ISleeper {
        void sleep(Duration duration) throws InterruptedException;
    }

    private final HttpRequestRetryPolicy policy;
    private final ISleeper sleeper;

    HttpRequestRetryInterceptor(HttpRequestRetryPolicy policy) {
        // The default sleeper blocks the calling thread for each wait. Tests pass a sleeper that
        // only records the durations.
        this(policy, Thread::sleep);
    }

    HttpRequestRetryInterceptor(HttpRequestRetryPolicy policy, ISleeper sleeper) {
        this.policy = policy;
        this.sleeper = sleeper;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Duration delay = policy.getInitialDelay();
        // retries counts the failed tries so far. With N retries the request is tried at most N+1
        // times, and with 0 the first failure is thrown.
        for (int retries = 0; ; retries++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                if (retries >= policy.getNumberOfRetries() || !policy.isExceptionToRetry(e)) {
                    throw e;
                }
                try {
                    sleeper.sleep(delay);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so callers further up still see the interrupt.
                    // The failure that led to the wait stays attached as the cause.
                    Thread.currentThread().interrupt();
                    InterruptedIOException exception = new InterruptedIOException("Interrupted while waiting to retry");
                    exception.initCause(e);
                    throw exception;
                }
                // With an initial delay of 10 ms the waits are 10, 20 and 40 ms.
                delay = delay.multipliedBy(2);
            }
        }
    }
}
