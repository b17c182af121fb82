/*
 * mResult starts equal to the default, and volatile makes a setResult from the listener's thread
 * visible to the thread waiting in call. The latch starts at a count of one and is never reset, so
 * one instance serves a single call.
 */
package com.welrivex;

import android.util.Pair;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An asynchronous billing call made waitable: run starts the call, whose listener hands its answer
 * to setResult and then calls countDown. call runs it and waits for that answer; the default result
 * stands when none comes in time.
 */
public abstract class SyncCallable<K, V> implements Callable<Pair<K, V>>, Runnable {
    /**
     * Bounds how long call blocks its thread when no countDown arrives.
     */
    private static final long TIMEOUT_SECONDS = 10;
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private final Pair<K, V> mDefaultResult;
    private volatile Pair<K, V> mResult;

    public SyncCallable(Pair<K, V> aDefaultResult) {
        mDefaultResult = aDefaultResult;
        mResult = aDefaultResult;
    }

    public void setResult(K aFirst, V aSecond) {
        // Must happen before countDown, because the waiting thread reads mResult as soon as the
        // latch opens.
        mResult = new Pair<>(aFirst, aSecond);
    }

    public void countDown() {
        mLatch.countDown();
    }

    Pair<K, V> getDefaultResult() {
        return mDefaultResult;
    }

    @Override
    public Pair<K, V> call() throws InterruptedException {
        run();
        // An answer given on this thread, inside run, has already counted down; an answer that
        // waits for this thread (e.g. one posted to its looper) ends in the timeout, not a deadlock.
        return mLatch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) ? mResult : mDefaultResult;
    }
}
