package com.garnevel.core.signupkit

import com.garnevel.core.nativeauth.MarketRules

/**
 * Normalises a phone to E.164 and orders / reconciles the verification channels
 * offered for a dial country.
 */
object PhoneRules {
    /** The code channels MarketRules shows for a country. */
    fun shownChannels(country: String?): List<String> =
        MarketRules.shownCodeChannels(country)

    /** TH -> 66; any other country -> 60 (MY). */
    fun dialCode(country: String): String = if (country.equals("TH", ignoreCase = true)) "66" else "60"

    /**
     * Normalise a typed phone to E.164 (`+60…` / `+66…`), or null -> don't send.
     * Strips non-digits, absorbs a leading `+CC` / `00CC` / bare `CC`, drops leading
     * trunk zeros and re-assembles against the country's dial code when the subscriber
     * number has 8-10 digits. A `+` number with another country code is returned as is
     * when its length is plausible.
     */
    fun toE164(raw: String, country: String): String? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        val digits = t.filter { it.isDigit() }
        if (digits.isEmpty()) return null
        val cc = dialCode(country)
        // 1) subscriber after any country code: +CC…, 00CC…, or bare CC…
        val afterCc = when {
            // A '+' number with a different country code only gets the 10..16 character length
            // check, with no trunk-zero handling.
            t.startsWith("+") -> if (digits.startsWith(cc)) digits.removePrefix(cc) else return plausible("+" + digits)
            digits.startsWith("00$cc") -> digits.removePrefix("00$cc")
            // A bare code is absorbed only when 8+ digits follow, e.g. MY "6012345678" ->
            // "12345678" -> "+6012345678".
            digits.startsWith(cc) && digits.length >= cc.length + 8 -> digits.removePrefix(cc)
            else -> digits
        }
        // 2) strip the leading trunk zeros
        val sub = afterCc.trimStart('0')
        // 3) assemble when the subscriber length is plausible
        return if (sub.length in 8..10) "+$cc$sub" else null
    }

    /**
     * E.164 for a country-scoped identity flow, including an already-E.164 `+60...` /
     * `+66...` input. A local entry only has its single leading `0` stripped; the
     * subscriber number must then match the market's mobile format (TH: 9 digits
     * starting 6/8/9; MY: 9-10 digits starting 1).
     */
    fun toE164ForCountry(raw: String, country: String): String? {
        val supported = MarketRules.supported(country) ?: return null
        val cc = dialCode(supported)
        val digits = raw.filter { it in '0'..'9' }
        // Treated as local unless it starts with '+' or is 11+ digits beginning with the code,
        // e.g. TH "0812345678" -> "812345678".
        val subscriber = if (!raw.trimStart().startsWith('+') && (!digits.startsWith(cc) || digits.length < 11)) {
            digits.removePrefix("0")
        } else {
            // A '+' input must carry this market's code; any other country is rejected.
            if (!digits.startsWith(cc)) return null
            digits.removePrefix(cc)
        }
        val plausible = if (supported == "TH") {
            subscriber.length == 9 && subscriber.first() in "689"
        } else {
            subscriber.length in 9..10 && subscriber.startsWith('1')
        }
        if (!plausible) return null
        // The subscriber already has 9-10 digits, so it passes toE164's 8..10 check and comes back
        // as "+$cc$subscriber".
        return toE164("+$cc$subscriber", supported)
    }

    /** ITU-T E.164 hard cap is 15 digits. */
    private fun plausible(e164: String): String? = e164.takeIf { it.length in 10..16 }

    /**
     * Reconcile a (mode, channel) pair with the just-fetched offer set. A user pick this
     * offer still contains is kept (a Phone-segment pick needs its phone channel offered;
     * an Email-segment pick needs Email offered). Otherwise the first offered channel
     * wins, with the segment following that channel. An empty offer changes nothing.
     */
    fun contactFor(
        offered: List<OtpChannel>, mode: ContactMode, channel: OtpChannel, picked: Boolean,
    ): Pair<ContactMode, OtpChannel> {
        // Email never counts as a phone channel, so a Phone-mode pick survives only with a
        // non-email channel.
        val phone = offered.filterNot(OtpChannel::isEmail)
        val kept = picked && when (mode) {
            ContactMode.Phone -> channel in phone
            ContactMode.Email -> OtpChannel.Email in offered
        }
        if (kept) return mode to channel
        // An empty offer keeps the current pair even when it was not picked.
        val first = offered.firstOrNull() ?: return mode to channel
        return if (first.isEmail) ContactMode.Email to OtpChannel.Email else ContactMode.Phone to first
    }

    /** Render `offered` in the conventional order for the current phone country: TH is
     * LINE-first, every other country WhatsApp-first. Offered channels missing from the
     * preferred list are appended. */
    fun orderedChannels(offered: List<OtpChannel>, dialCountry: String): List<OtpChannel> {
        val preferred = if (dialCountry.equals("TH", true))
            listOf(OtpChannel.Line, OtpChannel.Sms, OtpChannel.Email, OtpChannel.WhatsApp)
        else
            listOf(OtpChannel.WhatsApp, OtpChannel.Sms, OtpChannel.Email, OtpChannel.Line)
        // E.g. TH with offered [Sms, Line] -> [Line, Sms].
        return preferred.filter { it in offered } + offered.filterNot(preferred::contains)
    }

    /** The first phone channel in the conventional order; SMS when the offer has none. */
    fun firstPhoneChannel(offered: List<OtpChannel>, dialCountry: String): OtpChannel =
        orderedChannels(offered, dialCountry).firstOrNull { !it.isEmail } ?: OtpChannel.Sms
}
