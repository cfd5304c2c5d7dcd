package com.garnevel.count.ui.count

/** The hardware scanner's callback, forwarding each scanned code to the model. */
internal fun hardwareScanCallback(model: CountViewModel): (String) -> Unit = { code -> model.onHardwareScan(code) }
