/*
 * Marks a stall day Open or Closed, each with a fixed cs integer.
 */
package com.garnevel.core.model

enum class StallDayStatus(override val cs: Int) : CsEnum {
    Open(0), Closed(1)
}
