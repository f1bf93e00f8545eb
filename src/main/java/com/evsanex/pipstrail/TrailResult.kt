package com.evsanex.pipstrail

// Path geometry: smoothed points + a parallel category tag per point, so
// the drawing layer can pick each segment's color from its destination point.
data class TrailResult(
    val xs: DoubleArray,
    val ys: DoubleArray,
    val tags: List<Category>,
    val markers: List<Marker>,
) {
    /**
     * Point count taken from xs. Trail builds tags with the same length.
     */
    val size: Int get() = xs.size
}
