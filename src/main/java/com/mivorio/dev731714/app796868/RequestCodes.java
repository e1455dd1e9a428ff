package com.mivorio.dev731714.app796868;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each time, so that no two of them match.
 */
public class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(100);

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
