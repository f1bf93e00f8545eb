/*
 * Turns Android usage events for one day's hour window into foreground seconds per hour and per
 * package, plus an unlock count. readDay walks the events in time order and keeps one open
 * foreground activity. Each resume, matching pause or screen-off closes that interval, and
 * addInterval splits it across hour bins clipped to the window. Package labels are resolved once
 * and cached, and packages from ignoredPackages are skipped. hasPermission reports whether the
 * usage-stats app op is allowed for this app.
 */
package com.evsanex.pipstrail

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import java.time.LocalDate
import java.time.ZoneId
import java.util.HashMap

class UsageReader(private val context: Context) {

    companion object {
        private const val EVENT_RESUMED = UsageEvents.Event.MOVE_TO_FOREGROUND  // = 1
        private const val EVENT_PAUSED = UsageEvents.Event.MOVE_TO_BACKGROUND   // = 2
        private const val EVENT_SCREEN_OFF = UsageEvents.Event.SCREEN_NON_INTERACTIVE  // = 16
        private const val EVENT_KEYGUARD_HIDDEN = UsageEvents.Event.KEYGUARD_HIDDEN    // = 18
        private const val HOUR_MS = 3_600_000L
    }

    fun hasPermission(): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        val mode = if (Build.VERSION.SDK_INT >= 29) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            )
        }
        // Only MODE_ALLOWED counts, so default, ignored or errored modes all report false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    // Launchers (home screens) and the system UI are not screen time.
    private fun ignoredPackages(): Set<String> {
        // Every package that answers the home intent is added as well, so time spent on any
        // installed launcher is dropped.
        val ignore = mutableSetOf(context.packageName, "com.android.systemui", "android")
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        for (ri in context.packageManager.queryIntentActivities(home, 0)) {
            ignore.add(ri.activityInfo.packageName)
        }
        return ignore
    }

    fun label(pkg: String): String = try {
        val appInfo = context.packageManager.getApplicationInfo(pkg, 0)
        context.packageManager.getApplicationLabel(appInfo).toString()
    } catch (_: Exception) {
        // Unresolvable packages fall back to their last dotted segment, capitalised:
        // "com.example.notes" becomes "Notes".
        pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
    }

    fun readDay(date: LocalDate, startHour: Int, endHour: Int): DayUsage {
        val zone = ZoneId.systemDefault()
        val startMs = date.atTime(startHour, 0).atZone(zone).toInstant().toEpochMilli()
        // An endHour of 24 or more means the next midnight, and the end is capped at the current
        // time, so reading today stops at now.
        val endMs = minOf(
            if (endHour >= 24) date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            else date.atTime(endHour, 0).atZone(zone).toInstant().toEpochMilli(),
            System.currentTimeMillis(),
        )
        // apps: hour-of-day -> (package -> seconds); labels: package -> label
        val apps = HashMap<Int, HashMap<String, Int>>()
        val labels = HashMap<String, String>()
        var unlocks = 0
        // An empty or inverted window, such as a start hour still in the future, yields empty maps
        // and zero unlocks without querying events.
        if (endMs <= startMs) {
            return DayUsage(date, startHour, endHour, apps, labels, 0)
        }

        val ignore = ignoredPackages()

        // Query a buffer window before the period so that events straddling the
        // start (e.g. resumed before startHour, pause inside) are paired, then clip
        // every accounting interval to [startMs, endMs).
        val events = context.getSystemService(UsageStatsManager::class.java)
            .queryEvents(startMs - 3 * HOUR_MS, endMs)

        var curPkg: String? = null
        var curCls: String? = null
        // Only meaningful while curPkg is non-null; each resume sets both together.
        var curStart = startMs
        val ev = UsageEvents.Event()

        // Example with startMs at 9:00 and startHour 9: an interval from 9:50 to 10:10 puts 600 s
        // under key 9 and 600 s under key 10. Each bin truncates to whole seconds, so fractions of
        // a second are dropped per bin.
        fun addInterval(pkg: String?, from: Long, to: Long) {
            if (pkg == null || pkg in ignore) return
            var a = maxOf(from, startMs)
            val b = minOf(to, endMs)
            while (a < b) {
                val hourBin = ((a - startMs) / HOUR_MS).toInt()
                val binEnd = minOf(b, startMs + (hourBin + 1) * HOUR_MS)
                val secs = ((binEnd - a) / 1000).toInt()
                if (secs > 0) {
                    val bin = apps.getOrPut(hourBin + startHour) { HashMap() }
                    bin[pkg] = (bin[pkg] ?: 0) + secs
                    // A label is looked up only the first time a package earns seconds, so ignored
                    // or zero-second packages never cost a lookup.
                    if (pkg !in labels) labels[pkg] = label(pkg)
                }
                a = binEnd
            }
        }

        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            val t = ev.timeStamp
            when (ev.eventType) {
                EVENT_RESUMED -> {
                    // A resume closes whatever was open at this timestamp, so switching apps ends
                    // the previous interval even if its pause arrives later.
                    addInterval(curPkg, curStart, t)
                    curPkg = ev.packageName
                    curCls = ev.className
                    curStart = t
                }
                EVENT_PAUSED -> {
                    // A pause closes the interval only if it matches the open activity. A late
                    // pause from the previous activity, arriving after the next resume, is
                    // ignored.
                    if (ev.packageName == curPkg && ev.className == curCls) {
                        addInterval(curPkg, curStart, t)
                        curPkg = null
                        curCls = null
                    }
                }
                EVENT_SCREEN_OFF -> {
                    addInterval(curPkg, curStart, t)
                    curPkg = null
                    curCls = null
                }
                EVENT_KEYGUARD_HIDDEN -> {
                    // Unlocks in the three-hour lead-in buffer are not counted.
                    if (t in startMs until endMs) unlocks++
                }
            }
        }
        // Still open as the period ends (current screen session) -> close at endMs.
        addInterval(curPkg, curStart, endMs)

        return DayUsage(date, startHour, endHour, apps, labels, unlocks)
    }
}
