package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.StaffMessage
import com.garnevel.shelf.domain.Step
import com.garnevel.shelf.net.ShelfBalance
import java.util.UUID

/**
 * The screen-level flow state over a step's whole scan journey — every scan field, scan line,
 * count field and submit flag. `error` is typed [StaffMessage].
 */
data class TaskFlow(
    val taskId: UUID,
    val step: Step,
    val claimKey: String? = null,
    val sourceScanned: String? = null,
    val destinationScanned: String? = null,
    val lastScan: String? = null,
    val feedback: ScanFeedback? = null,
    val destination: ShelfBalance? = null,
    val packs: Int = 0,
    val loose: Int = 0,
    val packSize: Int? = null,
    val reason: String? = null,
    val placed: Int = 0,
    val leftoverRoute: String? = null,
    val countText: String = "",
    val confirmZero: Boolean = false,
    val countView: CountView? = null,
    val error: StaffMessage? = null,
    val sending: Boolean = false,
    val confirmGiveBack: Boolean = false,
)
