/*
 * Looks up a store by UUID through StoreInfoStore.byId, returning null whenever byId does.
 */
package com.garnevel.retail.lite.di

import com.garnevel.core.data.StoreInfoStore
import com.garnevel.core.model.Store

import java.util.UUID

internal class AppContainerPrintStoreFunction(private val receiver: StoreInfoStore) : Function1<UUID, Store?> {
    override operator fun invoke(p1: UUID): Store? = receiver.byId(p1)
}
