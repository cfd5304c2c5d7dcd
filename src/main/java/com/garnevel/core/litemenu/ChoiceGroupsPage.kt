package com.garnevel.core.litemenu

import com.garnevel.core.litechoices.ChoiceDish
import com.garnevel.core.litechoices.SharedGroup

/** The shared choice groups together with the dishes. */
data class ChoiceGroupsPage(
    val groups: List<SharedGroup>,
    val dishes: List<ChoiceDish>,
)
