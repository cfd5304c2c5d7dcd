package com.garnevel.core.signupkit

/**
 * A verification channel the OTP can be sent over. [wire] is the name the channel
 * is sent and received as.
 */
enum class OtpChannel(val wire: String) {
    /**
     * Wire names must stay distinct ignoring case, because of() matches case-insensitively, so
     * "sms" resolves to Sms.
     */
    Sms("Sms"),
    WhatsApp("WhatsApp"),
    Line("Line"),
    Email("Email");

    /** True for the email lane. */
    val isEmail: Boolean get() = this == Email

    companion object {
        /** Resolve a wire name back to a channel; null for an unknown token. */
        fun of(wire: String): OtpChannel? = entries.firstOrNull { it.wire.equals(wire, ignoreCase = true) }
    }
}
