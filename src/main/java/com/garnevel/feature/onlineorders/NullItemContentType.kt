package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import kotlin.jvm.functions.Function1

// Default lazy-list content type: every item has none.
internal object NullItemContentType : Function1<@ParameterName(name = "it") OrderRequest?, Void?> {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(p0: OrderRequest?): Void? = null
}
