/*
 * Maps the updater's UI state, the dismissal flag and the pending manifest to a banner mode, and
 * hides the banner whenever no manifest is pending.
 */
@file:JvmName("BannerModeKt")

package com.garnevel.core.appupdate.ui

import com.garnevel.core.appupdate.UpdateManifest
import com.garnevel.core.appupdate.UpdateUiState

internal fun bannerMode(
    state: UpdateUiState,
    dismissed: Boolean,
    pending: UpdateManifest?,
    isRequired: (UpdateManifest) -> Boolean,
): BannerMode {
    // Required updates are left to the launch gate; the banner only covers
    // optional versions.
    if (pending == null) return BannerMode.Hidden
    if (isRequired(pending)) return BannerMode.Hidden
    val name = pending.versionName
    // Dismissal hides only the offer and failure banners, so a download or install in progress
    // stays visible; Downloading(0) gives percent null, Downloading(40) gives 40.
    return when (state) {
        is UpdateUiState.Idle -> BannerMode.Hidden
        is UpdateUiState.Available ->
            if (dismissed) BannerMode.Hidden else BannerMode.Offer(name)
        is UpdateUiState.Downloading ->
            BannerMode.Downloading(name, percent = state.percent.takeIf { it > 0 })
        is UpdateUiState.Installing -> BannerMode.Installing(name)
        is UpdateUiState.Error ->
            if (dismissed) BannerMode.Hidden else BannerMode.Failed(name, state.message)
    }
}
