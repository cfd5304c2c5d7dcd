package com.garnevel.feature.waiter.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/**
 * Registers [id] as a stable `resource-id` on the element's accessibility node.
 */
fun Modifier.automationId(id: String): Modifier = semantics(mergeDescendants = false) {
    // Without this flag the test tag is visible only to Compose test APIs, not as a resource-id to
    // UI Automator.
    testTagsAsResourceId = true
}.testTag(id)
