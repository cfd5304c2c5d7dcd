package com.garnevel.core.posui.settings

/**
 * One blocker line for the Reset dialog.
 *
 * The resource and the count travel together: a plural without its count has nothing to pick its
 * form from.
 */
data class ResetDialogMessage(
    val resource: Int,
    val count: Int? = null,
)
