/*
 * Gives out increasing int codes from one static AtomicInteger, so concurrent callers never get
 * the same value.
 */
package com.mivorio.dev405493.app925706;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one different, so PendingIntents that differ only in their extras
 * do not replace each other. The count starts from the clock, so codes of an earlier run are not
 * met again soon.
 */
public final class IdGenerator {

    /**
     * The cast keeps only the low 32 bits of the millisecond clock, so the first code may be
     * negative. getAndIncrement wraps from Integer.MAX_VALUE to MIN_VALUE.
     */
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
