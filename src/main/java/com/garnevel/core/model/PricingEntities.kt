package com.garnevel.core.model

import java.time.LocalDate

/** Sentinel date for an unset `validFrom`. */
internal val PRICING_EPOCH: LocalDate = LocalDate.of(1970, 1, 1)
