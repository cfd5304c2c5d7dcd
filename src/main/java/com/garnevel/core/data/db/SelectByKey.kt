/*
 * Wraps a single setting value as a nullable string, so callers must handle null.
 */
package com.garnevel.core.data.db

data class SelectByKey (
    val settingValue: String?
)
