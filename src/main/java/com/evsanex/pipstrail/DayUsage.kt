package com.evsanex.pipstrail

import java.time.LocalDate

/** One day's per-hour, per-app screen time between a start and an end hour. */
data class DayUsage(
    val date: LocalDate,
    val startHour: Int,
    val endHour: Int,
    val seconds: Map<Int, Map<String, Int>>, // hour -> (app -> seconds)
    val labels: Map<String, String>,         // app -> display name
    val pickups: Int
) {
    /**
     * Sums every app across every hour, e.g. {9:{a:600,b:300},10:{a:120}} gives 1020.
     */
    val total: Int get() = seconds.values.sumOf { it.values.sum() }
}
