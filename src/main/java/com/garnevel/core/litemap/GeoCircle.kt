package com.garnevel.core.litemap

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Circles on the earth's surface as polygons of (latitude, longitude) pairs, for drawing delivery
 * radii.
 */
object GeoCircle {
    /** Mean earth radius in km. */
    private const val EARTH_KM = 6371.0088

    /** Points per ring; the first point is repeated at the end to close it. */
    private const val STEPS = 64

    /**
     * The closed ring [km] around ([latitude], [longitude]). A 0 km ring collapses onto the centre
     * and draws nothing.
     */
    fun ring(latitude: Double, longitude: Double, km: Double): List<Pair<Double, Double>> {
        val lat1 = Math.toRadians(latitude)
        val lng1 = Math.toRadians(longitude)
        val angular = km / EARTH_KM
        return (0..STEPS).map { step ->
            val bearing = 2 * Math.PI * (step % STEPS) / STEPS
            val lat2 = asin(sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(bearing))
            val lng2 = lng1 + atan2(sin(bearing) * sin(angular) * cos(lat1), cos(angular) - sin(lat1) * sin(lat2))
            Math.toDegrees(lat2) to Math.toDegrees(lng2)
        }
    }

    /** The (south-west, north-east) corners of the box holding [ring]. */
    fun bounds(ring: List<Pair<Double, Double>>): Pair<Pair<Double, Double>, Pair<Double, Double>> =
        (ring.minOf { it.first } to ring.minOf { it.second }) to
            (ring.maxOf { it.first } to ring.maxOf { it.second })
}
