/*
 * Four split methods, each bound to a fixed cs integer from CsEnum.
 */
package com.garnevel.core.model

enum class SplitMethod(override val cs: Int) : CsEnum {
    ByGuest(0),
    ByPlate(1),
    Even(2),
    ByAmount(3),
}
