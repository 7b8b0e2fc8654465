/*
 * The rules the rotation unlock rests on: readings round to a quarter turn, readings more than
 * 20 degrees off one reset the candidate, as does a return to the first orientation, and the
 * unlock is reported once.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeRotationPolicyTest {
    @Test
    public void readingsRoundToTheNearestQuarterTurn() {
        NativeRotationPolicy policy = new NativeRotationPolicy();
        assertFalse(policy.observe(-1, 0));    // unknown: not taken as the first orientation
        assertFalse(policy.observe(350, 0));   // rounds to 0, the first orientation
        assertFalse(policy.observe(10, 100));  // still 0: no candidate
        assertFalse(policy.observe(100, 200)); // rounds to 90: the candidate from 200
        assertTrue(policy.observe(80, 500));   // also 90, held 300
    }

    @Test
    public void aReadingOffTheQuarterTurnsOrBackAtTheFirstRestartsTheHold() {
        NativeRotationPolicy policy = new NativeRotationPolicy();
        policy.observe(0, 0);
        policy.observe(90, 0);
        assertFalse(policy.observe(130, 100));  // 40 degrees off 90: the candidate is dropped
        assertFalse(policy.observe(90, 300));   // a new candidate from 300
        assertFalse(policy.observe(0, 400));    // back at the first: dropped again
        assertFalse(policy.observe(270, 500));
        assertFalse(policy.observe(270, 799));
        assertTrue(policy.observe(270, 800));
    }

    @Test
    public void theUnlockIsReportedOnce() {
        NativeRotationPolicy policy = new NativeRotationPolicy();
        policy.observe(0, 0);
        policy.observe(180, 0);
        assertTrue(policy.observe(180, 300));
        assertFalse(policy.observe(180, 600));
        assertFalse(policy.observe(90, 900));
    }
}
