/*
 * Pairs an opening time with a closing time, both kept as unchecked strings.
 */
package com.garnevel.core.liteonline

data class TimeRange(val opens: String, val closes: String)
