package com.garnevel.core.posui.settings

/** A host-provided extra settings row. */
public data class LiteSettingsExtraRow(
    val title: String,
    val subtitle: String,
    val testTag: String,
    val onClick: () -> Unit,
)
