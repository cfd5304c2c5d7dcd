/*
 * Kitchen order states, each coded 0 to 5 through the CsEnum cs property.
 */
package com.garnevel.core.model

enum class KitchenOrderStatus(override val cs: Int) : CsEnum {
    New(0),
    InProgress(1),
    Completed(2),
    Bumped(3),
    Recalled(4),
    Void(5),
}
