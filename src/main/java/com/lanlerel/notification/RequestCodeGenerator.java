package com.lanlerel.notification;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class used for creating request codes.
 */

public class RequestCodeGenerator {
    /**
     * The first id is 1, and getAndIncrement keeps ids distinct across threads within one process.
     */
    private static AtomicInteger m_LastId = new AtomicInteger(1);

    /**
     * Get unique id.
     *
     * @return Unique id.
     */
    public static int getId() {
        return m_LastId.getAndIncrement();
    }
}
