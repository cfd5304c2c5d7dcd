package com.garnevel.service.lite.di

// Looks up the store to print by its id.
internal class PrintStoreById(private val store: com.garnevel.core.data.StoreInfoStore) :
    (java.util.UUID) -> com.garnevel.core.model.Store? {
    /**
     * Exposed as a plain function type, so callers need not hold StoreInfoStore.
     */
    override fun invoke(id: java.util.UUID): com.garnevel.core.model.Store? = store.byId(id)
}
