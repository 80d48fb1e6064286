package com.xiaomi.gamecenter.sdk.anti;

/**
 * Receives the anti-addiction state when the SDK starts and runs the check against it.
 */
public class AppAntiStateChangeListener {
    /**
     * One anti-addiction state: whether the user may play.
     */
    public static class AntiState {
        private final boolean passed;

        AntiState(boolean passed) {
            this.passed = passed;
        }

        public boolean isPassed() {
            return passed;
        }
    }

    volatile AntiState antiState;

    void onStateChanged(AntiState state) {
        this.antiState = state;
        new AntiStateCheckTask(this).run();
    }
}
