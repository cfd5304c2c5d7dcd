/*
 * Value holder for launch parameters; every field has a default, so PitchLaunch() needs no
 * arguments.
 */
package com.garnevel.core.provisioning

import java.util.UUID

data class PitchLaunch(
    val employeeId: UUID? = null,
    val employeeName: String = "",
    val screen: String = "",
    val lang: String = "",
    val returnTo: String = "",
)
