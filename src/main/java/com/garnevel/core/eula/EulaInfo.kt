package com.garnevel.core.eula

/** The current EULA version, and whether accepting it is required. */
data class EulaInfo(val version: String, val required: Boolean)
