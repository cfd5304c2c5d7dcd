package com.garnevel.core.eula

/**
 * One EULA: its version, whether accepting it is required, its title, the date it was
 * last updated and its sections.
 */
data class EulaDocument(
    val version: String,
    val required: Boolean,
    val title: String,
    val updated: String,
    val sections: List<EulaSection>,
)
