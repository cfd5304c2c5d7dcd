/*
 * Wraps a single flag value as a nullable string.
 */
package com.garnevel.core.data.db

data class SelectDeviceFlag(
    val flagValue: String?,
)
