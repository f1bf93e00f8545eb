package com.evsanex.pipstrail

import kotlin.comparisons.compareValues

// Orders map entries by value, largest first.
class EntriesByValueDescending : Comparator<Map.Entry<*, Int>> {
    /**
     * Swapping the arguments puts the largest value first; equal values compare as equal.
     */
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>) = compareValues(b.value, a.value)
}
