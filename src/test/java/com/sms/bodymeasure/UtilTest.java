/*
 * Pins Util's two sample-size helpers with worked numbers. calculateInSampleSize raises the factor
 * only while both halved sides stay above the request. calculateMinInSampleSize raises it until
 * both sides fit within the limit.
 */
package com.sms.bodymeasure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {
    @Test
    public void inSampleSizeKeepsBothSidesAboveTheRequest() {
        // Halves of 2000×1500 pass at 1, and 1000 > 1000 fails at 2.
        assertEquals(2, Util.calculateInSampleSize(4000, 3000, 1000, 750));
        // One side already within the request: no sampling.
        assertEquals(1, Util.calculateInSampleSize(4000, 700, 1000, 750));
    }

    @Test
    public void minInSampleSizeFitsBothSidesWithinTheLimit() {
        // Halving 4000 gives 2000, still over 1500; at 4 the sides are 1000 and 750, which both
        // fit.
        assertEquals(4, Util.calculateMinInSampleSize(4000, 3000, 1500, 1125));
        // The height alone is over the limit.
        assertEquals(2, Util.calculateMinInSampleSize(1000, 2000, 1500, 1125));
        // Sides exactly at the limit count as fitting, so no sampling is needed.
        assertEquals(1, Util.calculateMinInSampleSize(1500, 1125, 1500, 1125));
    }
}
