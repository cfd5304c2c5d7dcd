/*
 * Menu filter options, each carrying its lowercase string in wire.
 */
package com.garnevel.core.liteonline

enum class MenuFilter(val wire: String) {
    All("all"), Online("online"), SoldOut("soldout"),
}
