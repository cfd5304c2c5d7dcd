/*
 * Binds a SettingsViewModel into a one-argument function reference that forwards each String it
 * receives to onServerUrlChange.
 */
package com.garnevel.feature.waiter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenServerUrlChange(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SettingsViewModel::class.java,
        "onServerUrlChange",
        "onServerUrlChange(Ljava/lang/String;)V",
        0
    ),
    Function1<String, Any?> {
    /**
     * The arity of 1 passed above matches this single String parameter.
     */
    override fun invoke(p1: String) {
        (this.receiver as SettingsViewModel).onServerUrlChange(p1)
    }
}
