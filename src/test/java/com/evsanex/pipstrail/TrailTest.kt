/*
 * Unit tests for Trail without Android. They check that too little use gives an empty trail, that
 * productive use heads steadily north while distracting use doubles back, that summarize adds
 * seconds and ranks apps, and that fmtDuration rounds to minutes.
 */
package com.evsanex.pipstrail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrailTest {
    /**
     * Every app in a helper hour falls in hour 9, and trail builds the day-step trail for the 9 to
     * 10 window.
     */
    private fun hour(vararg apps: AppUse) = HourBlock(9, apps.toList(), null)

    private fun trail(vararg apps: AppUse) = Trail.build(listOf(hour(*apps)), Trail.STEP_DAY, 9, 10)

    // Vertical steps between consecutive points.
    private fun dys(t: TrailResult) = (1 until t.size).map { t.ys[it] - t.ys[it - 1] }

    @Test
    fun noUseAndShortStretchesLeaveNoTrail() {
        assertEquals(0, Trail.build(emptyList(), Trail.STEP_DAY, 0, 24).size)
        // 29 seconds of use is still too short to give any point.
        assertEquals(0, trail(AppUse("a", "A", 29, Category.PRODUCTIVE)).size)
    }

    @Test
    fun productiveWalksStraightDistractingLoops() {
        val straight = trail(AppUse("a", "A", 900, Category.PRODUCTIVE))
        assertTrue(dys(straight).all { it < 0 }) // heads north all along

        val loop = trail(AppUse("b", "B", 900, Category.DISTRACTING))
        // The first tag is skipped; every later point is tagged DISTRACTING.
        assertTrue(loop.tags.drop(1).all { it == Category.DISTRACTING })
        assertTrue(dys(loop).any { it < 0 } && dys(loop).any { it > 0 }) // turns back on itself
    }

    @Test
    fun summarizeAddsAndRanksApps() {
        val summary = Trail.summarize(
            listOf(
                hour(AppUse("a", "A", 600, Category.PRODUCTIVE), AppUse("b", "B", 900, Category.DISTRACTING)),
                hour(AppUse("a", "A", 600, Category.PRODUCTIVE), AppUse("c", "C", 60, Category.NEUTRAL))
            )
        )
        // Screen time is 600 + 900 + 600 + 60 = 2160 s, and productive time is 600 + 600 = 1200 s,
        // from A in both hours.
        assertEquals(2160, summary.screen)
        assertEquals(1200, summary.productive)
        // Apps are merged by label and ranked by summed seconds, largest first.
        assertEquals(listOf("A" to 1200, "B" to 900, "C" to 60), summary.topApps)
    }

    @Test
    fun fmtDurationRoundsToMinutes() {
        // 3569 s is about 59.5 minutes and shows as "59m". 3870 s is exactly 64.5 minutes, and the
        // half rounds up to 65, which is "1h 05m".
        assertEquals("59m", Trail.fmtDuration(3569))
        assertEquals("1h 05m", Trail.fmtDuration(3870))
    }
}
