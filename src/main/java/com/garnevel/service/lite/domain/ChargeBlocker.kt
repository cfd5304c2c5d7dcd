package com.garnevel.service.lite.domain

/**
 * Why a basket can't be charged yet.
 */
enum class ChargeBlocker { EmptyCart, ProviderMissing, PackageNeedsCustomer, SessionNotAvailable }
