/*
 * getResult runs the task on the caller's thread, so that thread blocks for as long as call waits.
 * get then returns at once because the task has already finished. FutureTask runs only once, so a
 * second getResult gives the same result without calling again.
 */
package com.welrivex;

import android.util.Pair;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs a SyncCallable on the calling thread and gives its result, or its default result when the
 * call fails.
 */
public class SyncFutureTask<K, V> extends FutureTask<Pair<K, V>> {
    private final Pair<K, V> mDefaultResult;

    public SyncFutureTask(SyncCallable<K, V> aCallable) {
        super(aCallable);
        mDefaultResult = aCallable.getDefaultResult();
    }

    public Pair<K, V> getResult() {
        run();
        try {
            return get();
        } catch (InterruptedException | ExecutionException e) {
            // Both an interrupted wait and an exception thrown by call collapse into the same
            // default pair.
            return mDefaultResult;
        }
    }
}
