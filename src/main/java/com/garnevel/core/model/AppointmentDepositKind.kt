/*
 * Lists deposit movement kinds, each carrying a fixed cs code through CsEnum.
 */
package com.garnevel.core.model

enum class AppointmentDepositKind(override val cs: Int) : CsEnum {
    Collected(0),
    Applied(1),
    Refunded(2),
    Forfeited(3),
}
