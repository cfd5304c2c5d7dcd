package com.garnevel.core.liteonline

/**
 * A failed online-shop call: its [kind] and, where the kind carries one, a [detail] (the
 * server's words, or for [OnlineErrorKind.Details] the wire names of the fields, comma-separated).
 */
data class OnlineError(
    val kind: OnlineErrorKind,
    val detail: String? = null,
) {
    /** The detail fields named in [detail]; names that are not fields are left out. */
    val fields: List<DetailField>
        get() = detail.orEmpty().split(',').mapNotNull { DetailField.of(it.trim()) }
}
