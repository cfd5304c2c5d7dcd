package com.garnevel.shelf.domain

/**
 * A message destined for a staff member: the kind ([key]) and its [args],
 * produced by [messageFor] and [reasonFor].
 */
data class StaffMessage(val key: MessageKey, val args: List<String> = emptyList())
