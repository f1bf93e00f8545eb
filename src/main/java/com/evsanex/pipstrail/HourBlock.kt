package com.evsanex.pipstrail

/** One hour: the apps used in it and an optional label. */
data class HourBlock(val hour: Int, val apps: List<AppUse>, val label: String?)
