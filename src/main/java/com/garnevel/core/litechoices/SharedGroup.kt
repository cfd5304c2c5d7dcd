package com.garnevel.core.litechoices

/**
 * One shared option group as it is being worked on.
 */
data class SharedGroup(
    val key: String,
    val name: String,
    val kind: GroupKind,
    val min: Int,
    val max: Int,
    val options: List<SharedOption>,
    val appliesTo: List<String> = emptyList(),
    /** Whether the group came from the menu. */
    val fromMenu: Boolean = false,
    val dishKeys: Set<String> = emptySet(),
    val saved: Boolean = false,
) {
    /** The options whose name is not blank. */
    val namedOptions: List<SharedOption> get() = options.filter { it.name.isNotBlank() }
}
