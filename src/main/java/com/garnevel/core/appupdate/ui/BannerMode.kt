/*
 * Models the update banner as hidden or as one of four visible variants, each carrying the version
 * name the banner shows.
 */
package com.garnevel.core.appupdate.ui

/** Which banner to show, derived from update state + dismissal. */
internal sealed interface BannerMode {
    data object Hidden : BannerMode

    sealed interface Visible : BannerMode {
        val versionName: String
    }

    data class Offer(override val versionName: String) : Visible
    /**
     * A null percent means progress is unknown.
     */
    data class Downloading(
        override val versionName: String,
        val percent: Int?,
    ) : Visible

    data class Installing(override val versionName: String) : Visible
    data class Failed(
        override val versionName: String,
        val message: String,
    ) : Visible
}
