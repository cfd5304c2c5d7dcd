/*
 * Non-suspending AppContainer extension that just calls triggerDrain, so callers need no
 * coroutine.
 */
package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.di.AppContainer

fun AppContainer.drainOutbox() {
    triggerDrain()
}
