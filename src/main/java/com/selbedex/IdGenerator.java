package com.selbedex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The counter starts from the clock, so a restarted process does
 * not hand out the codes of PendingIntents that an earlier process left behind (an equal intent
 * under the same code would come back with its old extras).
 */
public class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return nextId.getAndIncrement();
    }
}
