package com.evsanex.pipstrail

import kotlin.comparisons.compareValues

// Orders apps by seconds, largest first.
class AppsBySecondsDescending : Comparator<AppUse> {
    /**
     * Swapping the arguments reverses the natural order, so the most seconds sort first.
     */
    override fun compare(a: AppUse, b: AppUse) = compareValues(b.seconds, a.seconds)
}
