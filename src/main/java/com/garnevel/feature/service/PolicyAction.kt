package com.garnevel.feature.service

/** What the app asks for before a sale. */
enum class PolicyAction {
    DepositRequired,

    SelectFutureTimeslot,
}
