/*
 * Suspending helper that returns the view model's resolvePin result for the given pin.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ui.PinResolution

private suspend fun resolvePinWith(model: QuickReceiveViewModel, pin: String): PinResolution = model.resolvePin(pin)
