package com.garnevel.core.litesignup

import com.garnevel.core.litechoices.SharedGroup

/** A menu read result: the read items, credit info, shared option groups and part count. */
data class MenuRead(
    val items: List<ReadItem>,
    val credit: CreditInfo?,
    val groups: List<SharedGroup> = emptyList(),
    val parts: Int = 1,
)
