package com.garnevel.core.litesignup

/** An OTP challenge; [resendAfterSec] is the wait in seconds before a new code may be sent. */
data class OtpChallenge(val challengeId: String, val resendAfterSec: Int)
