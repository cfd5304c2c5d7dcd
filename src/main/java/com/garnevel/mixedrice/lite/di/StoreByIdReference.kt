/*
 * Wraps a StoreInfoStore as a function from store id to store, returning byId's result, null
 * included.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.data.StoreInfoStore
import com.garnevel.core.model.Store

import java.util.UUID

internal class StoreByIdReference(private val receiver: StoreInfoStore): (UUID) -> Store? {
    override fun invoke(id: UUID): Store? {
        return receiver.byId(id)
    }
}
