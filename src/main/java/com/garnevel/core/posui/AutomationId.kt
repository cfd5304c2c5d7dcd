package com.garnevel.core.posui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/** Tags the node with [id] and publishes test tags as resource ids, so UI automation selectors can
 *  find it. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.automationId(id: String): Modifier =
    semantics { testTagsAsResourceId = true }.testTag(id)

/** [Modifier.automationId] in call form: tags [modifier] with [id]. */
@JvmName("automationIdOf")
fun automationId(modifier: Modifier, id: String): Modifier = modifier.automationId(id)
