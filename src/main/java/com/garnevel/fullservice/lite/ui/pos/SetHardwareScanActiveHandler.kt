package com.garnevel.fullservice.lite.ui.pos

/** Forwards each hardware scan to [PosViewModel.onHardwareScan]. */
class SetHardwareScanActiveHandler(
    private val receiver: PosViewModel,
) : Function1<String, Unit> {
    /**
     * The scanned line is passed through unchanged, with no filtering.
     */
    override fun invoke(line: String): Unit = receiver.onHardwareScan(line)
}
