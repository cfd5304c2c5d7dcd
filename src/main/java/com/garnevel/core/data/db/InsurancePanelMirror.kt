package com.garnevel.core.data.db

/**
 * IsActive is held as a Long flag, not a Boolean.
 */
data class InsurancePanelMirror(
    val InsurancePanelId: String,
    val Json: String,
    val IsActive: Long,
)
