package com.garnevel.feature.waiter

import com.garnevel.feature.waiter.di.WaiterContainer

/**
 * Thin surface an app shell provides to the feature module, so the feature's
 * composables reach composition-root services without depending on the app's
 * own DI object.
 */
interface WaiterHost {
    /**
     * The feature's composables obtain composition-root services through this container.
     */
    val container: WaiterContainer
}
