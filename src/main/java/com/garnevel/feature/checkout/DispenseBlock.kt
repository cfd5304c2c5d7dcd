package com.garnevel.feature.checkout

/** Why a product cannot be dispensed yet. */
enum class DispenseBlock {
    /**
     * The only value that does not block dispensing.
     */
    None,

    PharmacistRequired,

    IdentityRequired,

    RetailProhibited,
}
