/*
 * Binds a SettingsViewModel into a zero-argument function reference that calls its resetToDefault
 * when invoked.
 */
package com.garnevel.feature.waiter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenResetToDefault(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        SettingsViewModel::class.java,
        "resetToDefault",
        "resetToDefault()V",
        0
    ),
    Function0<Any?> {
    /**
     * Any receiver other than a SettingsViewModel fails this cast.
     */
    override fun invoke() {
        (this.receiver as SettingsViewModel).resetToDefault()
    }
}
