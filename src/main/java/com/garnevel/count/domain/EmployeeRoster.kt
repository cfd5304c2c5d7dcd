package com.garnevel.count.domain

import com.garnevel.core.model.Employee

/**
 * Local employee roster used to resolve sign-in PINs.
 */
interface EmployeeRoster {
    /** No roster locally yet → there is no honest refusal available. */
    val isEmpty: Boolean

    /** By exact PIN. Discontinued employees are returned too; the caller decides. */
    fun findByPin(pin: String): Employee?
}
