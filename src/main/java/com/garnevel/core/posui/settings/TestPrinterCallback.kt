/*
 * Exposes the printer test as a no-argument function that delegates to the actions.
 */
package com.garnevel.core.posui.settings

internal class TestPrinterCallback(private val actions: LiteSettingsActions) : () -> Unit {
    override fun invoke() = actions.testPrinter()
}
