/*
 * Adapts StoreInfoStore.byId into a (UUID) -> Store? function, passing through whatever Store or
 * null it returns.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.data.StoreInfoStore
import com.garnevel.core.model.Store
import java.util.UUID

internal class PrintStoreLookup(private val store: StoreInfoStore) : (UUID) -> Store? {
    override fun invoke(p1: UUID): Store? {
        return store.byId(p1)
    }
}
