/*
 * Persists each DayUsage as a JSON file named by its ISO date, reads it back and merges it with
 * freshly counted usage. save writes hours as string keys, because JSON object keys are strings,
 * and load turns them back into ints. merge relies on load returning null for a missing or
 * unreadable file.
 */
package com.evsanex.pipstrail

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

/** One JSON file per day under filesDir/days. */
class HistoryStore(context: Context) {
    /**
     * mkdirs runs once at construction, so later writes find the directory.
     */
    private val dir = File(context.filesDir, "days").apply { mkdirs() }

    private fun file(date: LocalDate) = File(dir, "$date.json")

    fun save(day: DayUsage) {
        val hours = JSONObject()
        day.seconds.forEach { (hour, apps) -> hours.put(hour.toString(), JSONObject(apps)) }
        val json = JSONObject()
            .put("start", day.startHour)
            .put("end", day.endHour)
            .put("pickups", day.pickups)
            .put("labels", JSONObject(day.labels))
            .put("hours", hours)
        file(day.date).writeText(json.toString())
    }

    fun load(date: LocalDate): DayUsage? {
        val f = file(date)
        if (!f.exists()) return null
        // Any malformed or incomplete file yields null, as if absent.
        return runCatching {
            val json = JSONObject(f.readText())
            val hours = json.getJSONObject("hours")
            val seconds = hours.keys().asSequence().associate { h ->
                h.toInt() to hours.getJSONObject(h).let { o -> o.keys().asSequence().associateWith { o.getInt(it) } }
            }
            val labelsJson = json.getJSONObject("labels")
            DayUsage(
                date, json.getInt("start"), json.getInt("end"), seconds,
                labelsJson.keys().asSequence().associateWith { labelsJson.getString(it) },
                json.getInt("pickups")
            )
        }.getOrNull()
    }

    /**
     * Returns the stored day if it covers the same hour range and has a larger total;
     * otherwise saves the fresh day (when it has any usage) and returns it.
     */
    fun merge(fresh: DayUsage): DayUsage {
        val stored = load(fresh.date)
        val compatible = stored != null &&
                stored.startHour == fresh.startHour && stored.endHour == fresh.endHour
        // Example: a stored total of 3600 against a fresh 1200 with the same hours keeps the
        // stored day, while a different hour range always takes the fresh one.
        if (compatible && stored!!.total > fresh.total) return stored
        // An empty fresh day is returned but never written, so any stored file stays intact.
        if (fresh.total > 0) save(fresh)
        return fresh
    }
}
