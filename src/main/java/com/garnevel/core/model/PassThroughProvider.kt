package com.garnevel.core.model

import java.util.UUID

/** The supplier account a pass-through product draws on, with its code and account mode. */
data class PassThroughProvider(
    val supplierId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val mode: PassThroughAccountMode = PassThroughAccountMode.Prepaid,
)
