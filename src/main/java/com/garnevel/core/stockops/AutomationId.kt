package com.garnevel.core.stockops

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Stable id for UI tests and automation, applied as a Compose test tag.
 */
fun Modifier.automationId(id: String): Modifier = testTag(id)
