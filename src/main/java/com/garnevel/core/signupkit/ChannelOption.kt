package com.garnevel.core.signupkit

/**
 * One row of the verification-channel picker: the channel and whether it is
 * shown as "coming soon" instead of being selectable.
 */
data class ChannelOption(
    val channel: OtpChannel,
    /** true => show as a "coming soon" teaser, not a forward button. */
    val comingSoon: Boolean = false,
)
