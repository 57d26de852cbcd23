package com.evrazo.mustafa.ceceli;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique in this process, for notifications and pending intents.
 */
final class IdGenerator {
    /**
     * The first id handed out is 1001, and ids restart from there in each process.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int nextId() {
        // Atomic, so ids stay distinct across threads.
        return next.incrementAndGet();
    }
}
