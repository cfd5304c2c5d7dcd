/*
 * Tags a node and exposes test tags as resource IDs, so UI Automator can find update-screen
 * elements.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

internal fun Modifier.updateTestTag(id: String): Modifier =
    semantics { testTagsAsResourceId = true }.testTag(id)
