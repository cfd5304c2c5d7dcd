/*
 * Returns onHardwareScan as the scanner callback, the same handler the active-scan listener gives.
 */
package com.garnevel.qsr.lite.ui.pos

internal fun PosViewModel.startHardwareScannerListener(): (String) -> Unit = ::onHardwareScan
