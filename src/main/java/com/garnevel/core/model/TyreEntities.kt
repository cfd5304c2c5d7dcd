/*
 * Fixed 1970-01-01 date, visible only within this module.
 */
package com.garnevel.core.model

import java.time.LocalDate

internal val EPOCH_DATE: LocalDate = LocalDate.of(1970, 1, 1)
