/*
 * Watches orientation readings and returns true once, when the device has settled at a quarter
 * turn different from the first one seen.
 */
package org.cocos2dx.javascript;

/** Remembers the first orientation and unlocks once a different one is held steadily. */
final class NativeRotationPolicy {
    private int initial = -1;
    private int pending = -1;
    private long since;
    private boolean unlocked;

    /** Returns true only after one non-initial orientation remains stable. */
    boolean observe(int degrees, long now) {
        if (unlocked || degrees < 0) return false;
        int normalized = degrees % 360;
        // Rounds to the nearest quarter turn: 100 gives 1 and 350 gives 0.
        int coarse = ((normalized + 45) / 90) % 4;
        int slack = Math.abs(normalized - coarse * 90);
        // Readings more than 20 degrees from that quarter turn reset the candidate. For 100 the
        // slack is 10, so it counts; for 130 it is 40, so it does not.
        if (Math.min(slack, 360 - slack) > 20) {
            pending = -1;
            return false;
        }
        if (initial < 0) {
            initial = coarse;
            return false;
        }
        if (coarse == initial) {
            pending = -1;
            return false;
        }
        if (pending != coarse) {
            pending = coarse;
            since = now;
            return false;
        }
        // The same candidate must hold for 300 units of now.
        if (now - since < 300) return false;
        unlocked = true;
        return true;
    }
}
