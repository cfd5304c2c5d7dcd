/*
 * Binds a SettingsViewModel into a zero-argument function reference whose invoke calls save on it.
 */
package com.garnevel.feature.waiter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenSave(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        SettingsViewModel::class.java,
        "save",
        "save()V",
        0
    ),
    Function0<Any?> {
    /**
     * Throws if the bound receiver is not a SettingsViewModel.
     */
    override fun invoke() {
        (this.receiver as SettingsViewModel).save()
    }
}
