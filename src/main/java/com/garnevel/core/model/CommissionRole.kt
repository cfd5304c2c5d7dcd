package com.garnevel.core.model

/** Part an employee played in a service on a Commission-Slip. */
enum class CommissionRole(override val cs: Int) : CsEnum {
    /**
     * Default role given to a new CommissionRecord; its code is 0.
     */
    Provider(0),
    Assistant(1),
}
