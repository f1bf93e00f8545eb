/*
 * Tests HistoryStore round trips and its merge rule on one fixed date. Merge keeps the stored day
 * when it has more use over the same hour range, saves nothing for a day with no use, and replaces
 * the stored day whenever the hour range differs.
 */
package com.evsanex.pipstrail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private val store = HistoryStore(RuntimeEnvironment.getApplication())
    private val date = LocalDate.of(2026, 3, 14)

    /**
     * Each sample day has a single hour, 9, of "com.example.notes" and four pickups, so days
     * differ only in seconds and end hour.
     */
    private fun day(seconds: Int, endHour: Int = 24) =
        DayUsage(date, 0, endHour, mapOf(9 to mapOf("com.example.notes" to seconds)), mapOf("com.example.notes" to "Notes"), 4)

    @Test
    fun saveThenLoadGivesTheDayBack() {
        store.save(day(600))
        assertEquals(day(600), store.load(date))
    }

    @Test
    fun mergeKeepsTheLargerDayOfTheSameHours() {
        // A zero-use day comes back unchanged, and the next line shows it was not stored.
        assertEquals(day(0), store.merge(day(0)))
        assertNull(store.load(date)) // no use: nothing saved

        store.save(day(600))
        assertEquals(day(600), store.merge(day(300)))
        assertEquals(day(900), store.merge(day(900)))
        assertEquals(day(900), store.load(date))

        // another hour range replaces the stored day even when it has less use
        assertEquals(day(60, endHour = 12), store.merge(day(60, endHour = 12)))
        assertEquals(day(60, endHour = 12), store.load(date))
    }
}
