/*
 * Declares a three-value enum with no fields or behaviour of its own.
 */
package com.garnevel.count.ui.held

enum class TimelineShape { Same, Forward, Back }
