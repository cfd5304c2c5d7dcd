/*
 * Commission lifecycle states, each carrying the integer code 0, 1 or 2 that CsEnum exposes as cs.
 */
package com.garnevel.core.model

enum class CommissionStatus(override val cs: Int) : CsEnum {
    Pending(0),
    Approved(1),
    Paid(2);
}
