package com.garnevel.core.litesignup

/** A choice group with its options. */
data class ChoiceGroup(
    val key: String,
    val name: String,
    val kind: ChoiceKind,
    val required: Boolean,
    val options: List<ChoiceOption>,
) {
    /** True when the group has a name and at least one named option. */
    val isComplete: Boolean get() = name.isNotBlank() && options.any { it.name.isNotBlank() }

    /**
     * Limits on groups and options per group; isComplete does not check them.
     */
    companion object {
        const val MAX_GROUPS = 4
        const val MAX_OPTIONS = 8
    }
}
