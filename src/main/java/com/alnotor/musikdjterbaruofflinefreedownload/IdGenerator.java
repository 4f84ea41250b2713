/*
 * Returns 1, 2, 3 and so on, atomically, so concurrent callers never share a value; the count
 * restarts with the process.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
