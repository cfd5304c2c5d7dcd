package com.garnevel.core.litemenu

/**
 * One option group as the sheet edits it: a name, pick-one or many, optional or required, and its options.
 */
data class DishChoiceGroup(
    val name: String,
    val pickOne: Boolean,
    val required: Boolean = false,
    val options: List<DishChoice> = listOf(DishChoice("")),
) {
    /** Options with a name typed; blanks never reach the body. */
    val namedOptions: List<DishChoice> get() = options.filter { it.name.isNotBlank() }

    /** A group writes only when it has a name AND at least one named add-on. */
    val isComplete: Boolean get() = name.isNotBlank() && namedOptions.isNotEmpty()

    companion object {
        // These are limits on groups per dish and options per group. body and parse pass any count
        // through unchanged.
        const val MAX_GROUPS = 4
        const val MAX_OPTIONS = 8
    }
}
