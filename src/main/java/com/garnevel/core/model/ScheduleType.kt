/*
 * Lists schedule entry kinds, each supplying the integer cs value that CsEnum requires.
 */
package com.garnevel.core.model

enum class ScheduleType(override val cs: Int) : CsEnum { Recurring(0), Override(1), Leave(2) }
