/*
 * Adds a cs-code lookup for CsEnum enums and a PaperSize check that matches exactly four sizes.
 */
package com.garnevel.core.model

import kotlin.enums.enumEntries

/**
 * The first entry whose cs matches wins, and no match throws IllegalStateException through
 * error().
 */
inline fun <reified E> csValueOf(value: Int): E where E : Enum<E>, E : CsEnum =
    enumEntries<E>().firstOrNull { it.cs == value }
        ?: error("No ${E::class.simpleName} with cs=$value")

val PaperSize.isPageSize: Boolean
    get() = this == PaperSize.A4 || this == PaperSize.A5 || this == PaperSize.A6 || this == PaperSize.UsLetter
