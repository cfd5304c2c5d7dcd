package com.garnevel.core.model

/** Why an account's declared balance was flagged during till closing. */
enum class PassThroughLowBalanceAlert {
    /**
     * Both values are only reasons; neither decides whether closing proceeds.
     */
    BelowThreshold,
    NearCreditLimit,
}
