/*
 * Upsell outcomes, each giving CsEnum a distinct Int cs value.
 */
package com.garnevel.core.model

enum class UpsellOutcome(override val cs: Int) : CsEnum {
    Shown(0),
    Accepted(1),
    Dismissed(2),
    Expired(3);
}
