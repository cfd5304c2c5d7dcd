/*
 * Holds a start and an end time of day, with no date or zone.
 */
package com.garnevel.feature.service

import java.time.LocalTime

data class WorkingInterval(val start: LocalTime, val end: LocalTime)
