/*
 * Adapts the store info store to a function from a store id to that store, or null.
 */
package com.garnevel.qsr.lite.di

import com.garnevel.core.data.StoreInfoStore

import java.util.UUID

/** Store lookup by id for printing. */
class PrintStoreLookup(
    private val store: StoreInfoStore,
) : (UUID) -> com.garnevel.core.model.Store? {
    override fun invoke(id: UUID): com.garnevel.core.model.Store? = store.byId(id)
}
