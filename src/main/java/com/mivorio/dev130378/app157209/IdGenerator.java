package com.mivorio.dev130378.app157209;

import java.util.concurrent.atomic.AtomicInteger;

/*
    Request codes that differ for every PendingIntent made in this process, so that one pending
    play or load does not replace another.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int nextId() {
        // Atomic, so no two threads get the same code; the first code is 1001.
        return lastId.incrementAndGet();
    }
}
