package com.syrivel.android.common.timer;

/**
 * Tells whether an interval has passed since the last restart.
 */
public interface IntervalTimer {
    /**
     * True when the interval has passed since the last restart, or when there was none.
     */
    boolean isElapsed();

    void restart();
}
