package com.sysaren.linkme.lib.biswifi.module.http.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RetryableRequestTest {

    /** Fails its first {@code failures} attempts, then succeeds with the attempt number. */
    static class Flaky extends RetryableRequest<Integer> {
        final AtomicInteger attempts = new AtomicInteger();
        final int failures;

        Flaky(int failures, HttpListener<Integer> listener) {
            super(listener);
            this.failures = failures;
        }

        @Override
        protected void doExec() {
            int n = attempts.incrementAndGet();
            if (n <= failures && testRetry()) {
                return;
            }
            listener.onResult(new HttpResult<>(n <= failures ? 500 : 200, null, n <= failures ? null : n));
        }

        @Override
        protected void doCancel() {
        }
    }

    private static HttpResult<Integer> await(Flaky request, long initialDelay, int times, long[] delays) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<HttpResult<Integer>> result = new AtomicReference<>();
        request.listener = r -> {
            result.set(r);
            done.countDown();
        };
        request.retry(initialDelay, times, delays);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void retriesUntilSuccessWithinItsTimes() throws Exception {
        Flaky request = new Flaky(2, null);
        HttpResult<Integer> result = await(request, 0, 2, new long[]{10, 20});
        assertEquals(200, result.getCode());
        assertEquals(Integer.valueOf(3), result.getResponse());
    }

    @Test
    public void givesUpAfterItsTimes() throws Exception {
        Flaky request = new Flaky(5, null);
        HttpResult<Integer> result = await(request, 0, 1, new long[]{10});
        assertEquals(500, result.getCode());
        assertNull(result.getResponse());
        assertEquals(2, request.attempts.get());
    }

    @Test
    public void cancelBeforeTheDelayStopsTheAttempt() throws Exception {
        Flaky request = new Flaky(0, r -> { });
        request.retry(200, 0, new long[0]);
        request.cancel();
        Thread.sleep(400);
        assertEquals(0, request.attempts.get());
    }

    @Test
    public void execWithoutRetryDoesNotRetry() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Flaky request = new Flaky(1, r -> done.countDown());
        request.exec();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, request.attempts.get());
    }
}
