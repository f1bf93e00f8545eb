package com.evsanex.pipstrail

import kotlin.comparisons.compareValues

// Orders apps by seconds, largest first.
class MainActivityBlocksForLambdaInlinedSortedByDescendingClosure19x1<T> : Comparator<AppUse> {
    override fun compare(a: AppUse, b: AppUse) = compareValues(b.seconds, a.seconds)
}
