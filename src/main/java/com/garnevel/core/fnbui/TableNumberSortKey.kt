package com.garnevel.core.fnbui

/**
 * Natural (alphanumeric) table-number sort key: a leading [prefix], a [number] and the
 * remaining [suffix], with the [original] table number kept verbatim.
 */
data class TableNumberSortKey(
    val prefix: String,
    val number: Long,
    val suffix: String,
    val original: String,
)
