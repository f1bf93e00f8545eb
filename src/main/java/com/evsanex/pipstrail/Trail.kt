package com.evsanex.pipstrail

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object Trail {
    const val STEP_DAY = 300    // daytime span: 5 min = 1 square
    const val STEP_WEEK = 900   // week spans: 15 min = 1 square

    // Clock headings: 0=E, -90=N, 90=S. The direction follows the TIME of day
    // (like the clock face), turning only when you switch apps: the more
    // mixed/scattered the hour's activity, the sharper each switch turn.
    private const val CLOCK_START = -90.0
    private const val CLOCK_SWEEP = 180.0
    private const val SWITCH_TURN_MIN = 18.0
    private const val SWITCH_TURN_RANGE = 62.0
    private const val SWITCH_DECAY = 0.55

    // Minimum on-screen seconds for an app within an hour to get its own segment.
    // Keeps brief glances from turning the path.
    private const val MIN_CHUNK = 30

    // Distracting time: a loop drawn as LOOP_SUBSTEPS short segments that start
    // perpendicular to the clock heading and turn by up to 360 degrees, followed by
    // a short drift along the clock heading so consecutive loops don't overlap.
    private const val LOOP_SIZE = 0.9
    private const val LOOP_DRIFT = 0.35
    private const val LOOP_SUBSTEPS = 10

    private fun length(category: Category): Double = when (category) {
        Category.PRODUCTIVE -> 1.0
        Category.NEUTRAL -> 0.55
        Category.DISTRACTING -> 0.0
    }

    data class Summary(val screen: Int, val productive: Int, val topApps: List<Pair<String, Int>>)

    fun build(hours: List<HourBlock>, stepSeconds: Int, startHour: Int, endHour: Int): TrailResult {
        var x = 0.0
        var y = 0.0
        val xs = mutableListOf(0.0)
        val ys = mutableListOf(0.0)
        val tags = mutableListOf(Category.PRODUCTIVE)
        val markers = mutableListOf<Marker>()
        /**
         * At least one hour, so an end hour at or before the start hour cannot divide by zero.
         */
        val span = max(1, endHour - startHour).toDouble()
        var sign = 1
        for (hb in hours) {
            // The label marks where the path stands before this hour's moves.
            hb.label?.let { markers.add(Marker(x, y, it)) }

            // When no app has any seconds, the divisor falls back to 1 so topShare cannot divide
            // by zero.
            val total = hb.apps.sumOf { it.seconds }.takeIf { it > 0 } ?: 1
            val topShare = if (hb.apps.isEmpty()) 1.0
                else hb.apps.maxOf { it.seconds }.toDouble() / total
            // One dominant app gives a narrow turn and an even split a sharp one: topShare 1.0
            // gives 18 degrees, 0.5 gives 18 + 31 = 49, and the limit approaches 80.
            val switchAngle = SWITCH_TURN_MIN + (1 - topShare) * SWITCH_TURN_RANGE
            var carry = 0.0
            var elapsed = 0                               // seconds into the hour
            for ((idx, app) in hb.apps.withIndex()) {
                val cat = app.category
                // The first app of an hour and apps under MIN_CHUNK never turn the path. sign
                // carries across hours, so successive switches alternate left and right.
                if (idx > 0 && app.seconds >= MIN_CHUNK) {
                    sign = -sign
                    carry = sign * switchAngle
                }
                var left = app.seconds
                // A remainder under MIN_CHUNK is dropped and does not advance elapsed. With a 300
                // s step, 650 s draws 300, 300 and 50, while 320 s draws only 300.
                while (left >= MIN_CHUNK) {
                    val chunk = min(stepSeconds, left)
                    left -= chunk
                    val fraction = chunk.toDouble() / stepSeconds
                    val midElapsed = elapsed + chunk / 2.0
                    elapsed += chunk
                    // elapsed counts only drawn seconds, so this is a position within the hour,
                    // not a clock time. With startHour 8, span 12, hour 14 and midElapsed 1800: (6
                    // + 0.5) / 12 = 0.54, which gives a heading of 7.5 degrees.
                    val timeFrac = ((hb.hour - startHour) + midElapsed / 3600.0) / span
                    val heading = CLOCK_START + timeFrac.coerceIn(0.0, 1.0) * CLOCK_SWEEP + carry
                    // The switch turn fades chunk by chunk: 49, then 27, then 14.8 degrees.
                    carry *= SWITCH_DECAY

                    if (cat == Category.DISTRACTING) {
                        // Loop segments: each turns by an equal share of 360 degrees
                        // scaled by the chunk's fraction of a step.
                        val stepDeg = 360.0 * fraction / LOOP_SUBSTEPS
                        var a = heading - 90.0
                        repeat(LOOP_SUBSTEPS) {
                            a += stepDeg
                            x += LOOP_SIZE * fraction * cos(rad(a))
                            y += LOOP_SIZE * fraction * sin(rad(a))
                            push(xs, x, ys, y, tags, cat)
                        }
                        x += LOOP_DRIFT * fraction * cos(rad(heading))
                        y += LOOP_DRIFT * fraction * sin(rad(heading))
                        push(xs, x, ys, y, tags, cat)
                    } else {
                        val len = length(cat) * fraction
                        x += len * cos(rad(heading))
                        y += len * sin(rad(heading))
                        push(xs, x, ys, y, tags, cat)
                    }
                }
            }
        }

        /**
         * Only the origin is left when nothing reached MIN_CHUNK, so empty geometry is returned.
         * Markers are still kept.
         */
        if (xs.size < 2) {
            return TrailResult(DoubleArray(0), DoubleArray(0), emptyList(), markers)
        }
        return chaikinTagged(xs, ys, tags, 2, markers)
    }

    private fun rad(deg: Double) = deg * PI / 180.0

    private fun push(
        xs: MutableList<Double>,
        x: Double,
        ys: MutableList<Double>,
        y: Double,
        tags: MutableList<Category>,
        cat: Category,
    ) {
        xs.add(x); ys.add(y); tags.add(cat)
    }

    private fun chaikinTagged(
        xs0: List<Double>,
        ys0: List<Double>,
        tags0: List<Category>,
        iterations: Int,
        markers: List<Marker>,
    ): TrailResult {
        var xs = xs0
        var ys = ys0
        var tags = tags0
        repeat(iterations) {
            // With fewer than 3 points every iteration is skipped, because the size never changes.
            if (xs.size < 3) return@repeat
            val nx = ArrayList<Double>(xs.size * 2)
            val ny = ArrayList<Double>(xs.size * 2)
            val nt = ArrayList<Category>(xs.size * 2)
            nx += xs[0]; ny += ys[0]; nt += tags[0]
            // Each pass turns n points into 2n, keeping both endpoints. Two passes give about 4n
            // points.
            for (i in 0 until xs.size - 1) {
                val cat = tags[i + 1]   // each segment is smoothed with its destination's color
                nx += 0.75 * xs[i] + 0.25 * xs[i + 1]; ny += 0.75 * ys[i] + 0.25 * ys[i + 1]
                nx += 0.25 * xs[i] + 0.75 * xs[i + 1]; ny += 0.25 * ys[i] + 0.75 * ys[i + 1]
                nt += cat; nt += cat
            }
            nx += xs.last(); ny += ys.last(); nt += tags.last()
            xs = nx; ys = ny; tags = nt
        }
        return TrailResult(xs.toDoubleArray(), ys.toDoubleArray(), tags, markers)
    }

    fun summarize(hours: List<HourBlock>): Summary {
        var screen = 0
        var productive = 0
        val apps = mutableMapOf<String, Int>()
        for (hb in hours) for (app in hb.apps) {
            screen += app.seconds
            if (app.category == Category.PRODUCTIVE) productive += app.seconds
            apps[app.label] = (apps[app.label] ?: 0) + app.seconds
        }
        // Totals are keyed by label, so packages that share a label are merged.
        return Summary(screen, productive, apps.entries.sortedByDescending { it.value }.map { it.key to it.value })
    }

    fun fmtDuration(seconds: Int): String {
        // The total is rounded to whole minutes before splitting: 3599 s shows as "1h 00m" and 29
        // s as "0m".
        val m = (seconds / 60.0).roundToInt()
        val h = m / 60
        val mins = m % 60
        return if (h > 0) "${h}h ${mins.toString().padStart(2, '0')}m" else "${mins}m"
    }
}
