package com.garnevel.core.model

/** One demo roster row: who they are, their login PIN, and their roles. */
data class DemoRosterRow(
    val name: String,
    val pin: String,
    val roles: List<DemoRole> = emptyList(),
)
