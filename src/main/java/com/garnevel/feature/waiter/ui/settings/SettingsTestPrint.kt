/*
 * Runs the view model's test print and shows one of two caller-supplied messages in printerStatus.
 */
package com.garnevel.feature.waiter.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun settingsTestPrint(
    vm: SettingsViewModel,
    printOk: String,
    printFailed: String,
    printerStatus: MutableState<String>
) {
    // Clears the previous result while testPrint suspends.
    printerStatus.value = ""
    val ok = vm.testPrint()
    printerStatus.value = if (ok) printOk else printFailed
}
