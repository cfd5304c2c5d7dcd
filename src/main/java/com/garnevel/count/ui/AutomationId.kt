package com.garnevel.count.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Tags the node for QA automation. */
fun Modifier.automationId(id: String): Modifier = testTag(id)
