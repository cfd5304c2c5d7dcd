package com.garnevel.feature.onlineorders

import com.garnevel.core.model.KhaiSwap

/** Swap loader that returns no swaps. */
internal val EmptySwapLoader: suspend (String) -> List<KhaiSwap> = { emptyList() }
