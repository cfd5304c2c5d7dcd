/*
 * A plain, non-suspending call that asks the container to trigger a drain.
 */
package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer

fun AppNavTriggerDrain(container: AppContainer) {
    container.triggerDrain()
}
