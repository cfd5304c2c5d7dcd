/*
 * Marks a row editable by default, with an optional reason that is null unless set.
 */
package com.garnevel.core.liteonline.delivery

data class RowAccess(val editable: Boolean = true, val reason: String? = null)
