package com.garnevel.core.appupdate.ui

/**
 * Shared actions passed from screens to update UI surfaces.
 */
class UpdateActions(
    val update: () -> Unit,
    val help: () -> Unit,
)
