package com.garnevel.core.model

/** Where an upsell suggestion came from */
enum class UpsellSourceType(override val cs: Int) : CsEnum {
    /**
     * Each entry carries its own cs code, so reordering entries leaves codes unchanged.
     */
    Pairing(0),
    PromotionProximity(1)
}
