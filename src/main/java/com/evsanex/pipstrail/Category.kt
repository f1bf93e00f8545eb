/*
 * App categories keyed by stored strings, cycling productive to neutral to distracting.
 */
package com.evsanex.pipstrail

enum class Category(val key: String) {
    PRODUCTIVE("productive"), NEUTRAL("neutral"), DISTRACTING("distracting");

    fun next(): Category = when (this) {
        PRODUCTIVE -> NEUTRAL
        NEUTRAL -> DISTRACTING
        DISTRACTING -> PRODUCTIVE
    }

    companion object {
        /**
         * Unknown keys resolve to NEUTRAL rather than failing.
         */
        fun from(key: String) = entries.find { it.key == key } ?: NEUTRAL
    }
}
