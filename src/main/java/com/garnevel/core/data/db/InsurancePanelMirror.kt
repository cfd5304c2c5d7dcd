/*
 * Row pairing an insurance panel id with its JSON and a Long active flag.
 */
package com.garnevel.core.data.db

data class InsurancePanelMirror(
    val insurancePanelId: String,
    val json: String,
    val isActive: Long,
)
