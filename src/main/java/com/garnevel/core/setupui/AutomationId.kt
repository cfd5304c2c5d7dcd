package com.garnevel.core.setupui

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/**
 * Tags this node with [id] via [testTag] and turns on `testTagsAsResourceId`,
 * so the tag is also exposed as the node's accessibility resource-id and can be
 * found by UI Automator.
 */
fun Modifier.automationId(id: String): Modifier {
    // The flag also applies to descendant nodes, so their test tags become resource-ids too.
    return this
        .semantics { testTagsAsResourceId = true }
        .testTag(id)
}
