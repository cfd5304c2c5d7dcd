/*
 * Callable wrapper that reads the saved docket printer selection from the settings store on each
 * invocation.
 */
package com.garnevel.quickreceive.di

import com.garnevel.quickreceive.print.DocketPrinterSelection
import com.garnevel.quickreceive.print.DocketPrinterSettingsStore

internal class DocketPrinterLoader(
    private val store: DocketPrinterSettingsStore
) {
    operator fun invoke(): DocketPrinterSelection = store.load()
}
