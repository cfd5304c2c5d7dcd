/*
 * Returns a reference to this view model's onHardwareScan, so each scanned string goes there.
 */
package com.garnevel.qsr.lite.ui.pos

internal fun PosViewModel.setHardwareScanActiveListener(): (String) -> Unit = ::onHardwareScan
