/*
 * Two service modes, each carrying a fixed integer code cs required by CsEnum.
 */
package com.garnevel.core.model

enum class ServiceMode(override val cs: Int) : CsEnum {
    DineIn(0),
    Takeaway(1),
}
