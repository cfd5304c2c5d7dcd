package com.garnevel.core.fnbui.liteorders

/**
 * A refusal of the listing; [reason] carries the refusal text.
 */
class FnbListingRefused(val reason: String) : Exception(reason)
