package com.renmelin.popularacudedicatii;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes for PendingIntents, so that no two share one. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers never share a code. The first code is 1.
        return lastId.incrementAndGet();
    }
}
