package com.garnevel.core.litesignup

import com.garnevel.core.eula.EulaInfo
import com.garnevel.core.signupkit.ChannelOption
import com.garnevel.core.signupkit.OtpChannel
import com.garnevel.core.signupkit.PhoneRules

/** Sign-up settings: message channels, limits and the venue's terms. */
data class SignUpConfig(
    val otpChannels: List<OtpChannel> = listOf(OtpChannel.Email),
    /** Channel list used for countries without an entry in [channelsByCountry]. */
    val channels: List<ChannelOption>? = null,
    /** Per-country channel lists, keyed by upper-case country code. */
    val channelsByCountry: Map<String, List<ChannelOption>> = emptyMap(),
    val mockMessages: Boolean = false,
    val emailLive: Boolean = false,
    val pinMin: Int = 4,
    val pinMax: Int = 6,
    val maxTables: Int = 50,
    val maxChoiceGroups: Int = 4,
    val retailTypes: List<RetailType> = RetailType.entries.toList(),
    val google: Boolean = false,
    val eula: EulaInfo? = null,
) {
    /** The channel list for a country — its entry if present, else [channels]. */
    fun channelsFor(country: String): List<ChannelOption>? =
        channelsByCountry[country.uppercase()] ?: channels

    /**
     * The channels usable for a country: those of its channel list that are not
     * coming soon (or [otpChannels] without a list), limited to what
     * [PhoneRules] shows for the country.
     */
    fun usableFor(country: String): List<OtpChannel> {
        // The country code is upper-cased before the lookup. An entry with an empty list still
        // wins over channels and leaves no channels.
        val candidates = channelsFor(country)
        val enabled: List<OtpChannel> = when {
            // Coming-soon channels are removed only when a list exists. otpChannels are used as
            // they are.
            candidates != null -> candidates.filter { !it.comingSoon }.map { it.channel }
            else -> otpChannels
        }
        val shown = PhoneRules.shownChannels(country)
        // The result keeps the order of the enabled list, not that of PhoneRules. Channels are
        // matched by their wire name.
        return enabled
            .filter { shown.contains(it.wire) }
    }

    /** Whether the country's channel list marks a channel coming soon. */
    fun isComingSoon(channel: OtpChannel, country: String): Boolean =
        channelsFor(country)?.any { it.channel == channel && it.comingSoon } == true
}
