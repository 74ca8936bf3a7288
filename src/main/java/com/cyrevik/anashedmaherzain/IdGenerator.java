package com.cyrevik.anashedmaherzain;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from every earlier one in this process.
 */
final class IdGenerator {
    /**
     * The first id handed out is 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int nextId() {
        // The increment is atomic, so two threads never get the same id. Past Integer.MAX_VALUE
        // the ids wrap to negative.
        return lastId.incrementAndGet();
    }
}
