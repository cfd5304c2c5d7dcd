/*
 * Adapts the store-info store into a function from store id to Store, passing on whatever byId
 * returns.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.data.StoreInfoStore
import com.garnevel.core.model.Store
import java.util.UUID

class PrintStoreLookup(
    private val receiver: StoreInfoStore,
) : (UUID) -> Store? {
    override fun invoke(storeId: UUID): Store? = receiver.byId(storeId)
}
