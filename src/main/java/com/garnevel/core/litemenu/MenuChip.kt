package com.garnevel.core.litemenu

/** One row in the category rail. A null [name] is the chip covering all dishes. */
data class MenuChip(val name: String?, val count: Int)
