package com.garnevel.service.lite.ui.sell

/** The notices Sell raises. */
enum class SellNotice { NotFound, SessionRefused, ProviderMissing, PackageNeedsCustomer, SessionNotAvailable, CustomerSaveFailed }
