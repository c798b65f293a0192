package com.lorsaza.management.common.time;

/**
 * Timestamp controller that keeps the period and flag it was created with.
 */
public class BasicTimestampController {
    private final long period;
    private final boolean flag;

    public BasicTimestampController(long period, boolean flag) {
        this.period = period;
        this.flag = flag;
    }
}
