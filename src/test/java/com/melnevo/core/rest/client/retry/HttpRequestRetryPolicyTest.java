/*
 * Tests the retry policy's default exception rule, the count and delay it reads from system
 * properties, and the interceptor's retry loop. The loop runs inside a real OkHttpClient whose
 * last interceptor fakes the network. The waits are recorded rather than slept, so the tests run
 * fast and can assert the delays.
 */
package com.melnevo.core.rest.client.retry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

class HttpRequestRetryPolicyTest {

    static {
        // Read into SYSTEM_DEFAULT when the policy class loads, in the first test that uses it.
        System.setProperty("com.melnevo.client.request-retry.attempts", "2");
        System.setProperty("com.melnevo.client.request-retry.delay-millis", "7");
    }

    private static final Duration DELAY = Duration.ofMillis(10);

    private final List<Duration> waits = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so tries and waits start empty every time.
     */
    private int tries;

    @Test
    void defaultRuleRetriesTimeoutsResetsAndCutStreamsOnly() {
        HttpRequestRetryPolicy policy = new HttpRequestRetryPolicy(3, DELAY);
        assertTrue(policy.isExceptionToRetry(new SocketTimeoutException()));
        assertTrue(policy.isExceptionToRetry(new SocketException("Connection reset by peer")));
        assertTrue(policy.isExceptionToRetry(new IOException("unexpected end of stream on http://localhost/...")));
        assertFalse(policy.isExceptionToRetry(new SocketException("Broken pipe")));
        // A plain IOException with the same message is not retried, so the exception's class
        // matters, not only its message.
        assertFalse(policy.isExceptionToRetry(new IOException("Connection reset")));
        // A null message is not retried.
        assertFalse(policy.isExceptionToRetry(new IOException()));
    }

    @Test
    void callerPredicateTakesCountAndDelayFromSystemProperties() {
        HttpRequestRetryPolicy policy = new HttpRequestRetryPolicy(e -> e instanceof FileNotFoundException);
        assertEquals(2, policy.getNumberOfRetries());
        // These match the 2 and 7 that the static block sets.
        assertEquals(Duration.ofMillis(7), policy.getInitialDelay());
        assertTrue(policy.isExceptionToRetry(new FileNotFoundException()));
        assertFalse(policy.isExceptionToRetry(new SocketTimeoutException()));
    }

    @Test
    void failureThenSuccessReturnsTheResponseAfterOneWait() throws IOException {
        assertEquals(200, call(1, SocketTimeoutException::new).code());
        assertEquals(2, tries);
        // One failure followed by success means two tries and a single wait of the initial 10 ms.
        assertEquals(List.of(DELAY), waits);
    }

    @Test
    void persistentFailureIsRetriedWithDoublingWaitsThenThrown() {
        assertEquals("try 4", assertThrows(IOException.class,
                () -> call(Integer.MAX_VALUE, SocketTimeoutException::new)).getMessage());
        // With 3 retries, tries 1 to 4 all fail, and the fourth is thrown after waits of 10, 20
        // and 40 ms.
        assertEquals(List.of(DELAY, DELAY.multipliedBy(2), DELAY.multipliedBy(4)), waits);
    }

    @Test
    void failureNotToRetryIsThrownAtOnce() {
        // An IOException whose message is "try 1" fails the default rule, so it is thrown after
        // the first try with no wait.
        assertEquals("try 1", assertThrows(IOException.class, () -> call(1, IOException::new)).getMessage());
        assertEquals(List.of(), waits);
    }

    /**
     * Calls with 3 retries through a client whose last interceptor plays the network: the first {@code failingTries}
     * tries fail.
     */
    private Response call(int failingTries, Function<String, IOException> failure) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpRequestRetryPolicy(3, DELAY).createInterceptor(waits::add))
                .addInterceptor(chain -> {
                    // tries counts every attempt that reaches the network. An Integer.MAX_VALUE
                    // limit makes every try fail.
                    if (++tries <= failingTries) {
                        throw failure.apply("try " + tries);
                    }
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                            .message("OK").body(ResponseBody.create("", null)).build();
                }).build();
        return client.newCall(new Request.Builder().url("http://localhost/").build()).execute();
    }
}
