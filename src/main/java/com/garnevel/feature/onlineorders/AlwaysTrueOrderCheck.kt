package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest

/** Order check that accepts every order. */
internal val AlwaysTrueOrderCheck: suspend (OrderRequest) -> Boolean = { true }
