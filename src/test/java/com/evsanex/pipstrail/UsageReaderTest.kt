/*
 * Tests UsageReader.readDay on a scripted set of yesterday's events inside a 9 to 12 window. The
 * tests check that foreground and background events pair into stretches, that stretches are
 * clipped at the window edges and split across hour boundaries, and that a screen-off event ends
 * an open stretch. They also check that the launcher, system UI and the app itself are ignored,
 * and that only unlocks inside the window count as pickups.
 */
package com.evsanex.pipstrail

import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class UsageReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Yesterday is used so that every event, including the 12:30 one, lies in the past.
     */
    private val yesterday = LocalDate.now().minusDays(1)

    private fun event(pkg: String, type: Int, hour: Int, minute: Int) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main").setEventType(type)
                .setTimeStamp(yesterday.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .build()
        )

    private fun use(pkg: String, fromHour: Int, fromMinute: Int, toHour: Int, toMinute: Int) {
        event(pkg, Event.MOVE_TO_FOREGROUND, fromHour, fromMinute)
        event(pkg, Event.MOVE_TO_BACKGROUND, toHour, toMinute)
    }

    @Test
    fun readDayPairsClipsSplitsAndIgnores() {
        // Registers "com.example.launcher" as the home app, and its 10:20 to 10:25 use is absent
        // from the expected map.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            home, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.launcher" } }
        )
        // Unlocks happen at 8:30, 9:30 and 10:55; only the last two are inside the window, so
        // pickups is 2.
        event("android", Event.KEYGUARD_HIDDEN, 8, 30)             // unlock before the window
        // Notes 8:50 to 9:10 is clipped to 9:00 to 9:10, which is 600 s.
        use("com.example.notes", 8, 50, 9, 10)                      // clipped at the start
        event("android", Event.KEYGUARD_HIDDEN, 9, 30)
        // Chat 9:50 to 10:20 splits into 600 s in hour 9 and 1200 s in hour 10.
        use("com.example.chat", 9, 50, 10, 20)                      // crosses 10:00
        use("com.example.launcher", 10, 20, 10, 25)
        use("com.android.systemui", 10, 25, 10, 26)
        use(app.packageName, 10, 26, 10, 30)
        event("com.example.game", Event.MOVE_TO_FOREGROUND, 10, 30)
        // The game's stretch ends at 10:40 rather than 10:50, which gives 600 s in hour 10.
        event("android", Event.SCREEN_NON_INTERACTIVE, 10, 40)      // closes the game's stretch
        event("com.example.game", Event.MOVE_TO_BACKGROUND, 10, 50)
        event("android", Event.KEYGUARD_HIDDEN, 10, 55)
        // The window ends at 12:00, so only 11:55 to 12:00 counts, which is 300 s in hour 11.
        use("com.example.notes", 11, 55, 12, 30)                    // clipped at the end

        val day = UsageReader(app).readDay(yesterday, 9, 12)
        assertEquals(
            mapOf(
                9 to mapOf("com.example.notes" to 600, "com.example.chat" to 600),
                10 to mapOf("com.example.chat" to 1200, "com.example.game" to 600),
                11 to mapOf("com.example.notes" to 300)
            ),
            day.seconds
        )
        assertEquals(2, day.pickups)
        assertEquals("Notes", day.labels["com.example.notes"])
    }
}
