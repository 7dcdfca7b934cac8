/*
 * Checks phone-number validation and the click throttle, which keeps the time of its last accepted
 * click in static state shared by every caller.
 */
package com.welraria.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZBControlUtilTest {

    @Test
    public void isPhoneNumberWantsElevenDigitsStartingWith13To19() {
        assertTrue(ZBInputUtil.isPhoneNumber("13800000001"));
        assertTrue(ZBInputUtil.isPhoneNumber("19912345678"));
        // A second digit of 2 is outside 3 to 9, and the next two cases are one digit short and
        // one digit over.
        assertFalse(ZBInputUtil.isPhoneNumber("12800000001"));
        assertFalse(ZBInputUtil.isPhoneNumber("1380000000"));
        assertFalse(ZBInputUtil.isPhoneNumber("138000000012"));
        assertFalse(ZBInputUtil.isPhoneNumber("1380000000a"));
    }

    @Test
    public void isFastClickLetsOneClickThroughPer500msSinceTheLastAcceptedOne() throws Exception {
        // Sleeping past the 500 ms window first keeps a click accepted earlier in this JVM from
        // blocking the first call; the second call right after is then refused.
        Thread.sleep(510);
        assertTrue(ZBClickLimitUtil.isFastClick());
        assertFalse(ZBClickLimitUtil.isFastClick());
        Thread.sleep(510);
        assertTrue(ZBClickLimitUtil.isFastClick());
    }
}
