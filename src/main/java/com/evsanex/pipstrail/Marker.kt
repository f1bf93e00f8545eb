/*
 * Holds a labeled point given by x and y coordinates.
 */
package com.evsanex.pipstrail

data class Marker(val x: Double, val y: Double, val label: String)
