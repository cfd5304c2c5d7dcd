package com.garnevel.core.litemenu

import com.garnevel.core.litechoices.SharedGroup

/**
 * A row in the dish editor's choice panel: either one of the dish's own
 * groups (index-addressed) or a shared library group.
 */
sealed interface DishGroupRow {
    /**
     * This is the label for either kind, read from the wrapped group, so the panel can list both
     * kinds without branching.
     */
    val name: String

    /** One of the dish's OWN choice groups, addressed by position. */
    data class Own(val index: Int, val group: DishChoiceGroup) : DishGroupRow {
        override val name: String get() = group.name
    }

    /** A SHARED choice group. */
    data class Shared(val group: SharedGroup) : DishGroupRow {
        override val name: String get() = group.name
    }
}
