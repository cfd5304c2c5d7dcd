package com.garnevel.core.fnbui

/**
 * One line of an [AlarmOrder]'s basket, denormalised for the alarm.
 */
data class AlarmItem(
    val quantity: String,
    val name: String,
    /**
     * The item name as it should be spoken, or `null` to speak [name] as written.
     */
    val spokenName: String? = null,
)
