/*
 * Holds one immutable snapshot of the screen, from session and store choice through synced tasks
 * and queued actions to open dialogs and flows. Task views, inbox lists and action groups are
 * derived on each read from tasks, actions, the signed-in employee id and now, so only a new state
 * built with copy changes them.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.InboxTab
import com.garnevel.shelf.domain.SwitchCheck
import com.garnevel.shelf.domain.TaskView
import com.garnevel.shelf.domain.inboxFor
import com.garnevel.shelf.domain.viewOf
import com.garnevel.shelf.net.ShelfTask
import com.garnevel.shelf.queue.ActionStatus
import com.garnevel.shelf.queue.PendingAction
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Because copy keeps now unless a new one is passed, derived views do not age on their own.
 */
data class ShelfUiState(
    // session
    val me: Me? = null,
    val storeName: String = "",
    val storeChosen: Boolean = false,

    // data
    val tab: MainTab = MainTab.Today,
    val inboxTab: InboxTab = InboxTab.Mine,
    val tasks: List<ShelfTask> = emptyList(),
    val lastSyncedAt: OffsetDateTime? = null,
    val refreshing: Boolean = false,
    val online: Boolean = true,
    val actions: List<PendingAction> = emptyList(),
    val authExpired: Boolean = false,

    // flows
    val flow: TaskFlow? = null,
    val report: ReportFlow? = null,
    val showHistory: Boolean = false,
    val snack: Snack? = null,
    val switchCheck: SwitchCheck? = null,
    val confirmSignOut: Int? = null,
    val inspecting: Boolean = false,

    val now: OffsetDateTime = OffsetDateTime.now(),
) {
    /**
     * Getter, so every read maps all tasks again, and each inbox call repeats that work.
     */
    val views: List<TaskView> get() = tasks.map { viewOf(it, actions, me?.employeeId, now) }
    fun inbox(tab: InboxTab): List<TaskView> = inboxFor(tab, views, me?.employeeId)
    val waitingMine: List<PendingAction> get() = actions.filter { it.status == ActionStatus.Waiting && it.employeeId == me?.employeeId }
    val waitingOthers: List<PendingAction> get() = actions.filter { it.status == ActionStatus.Waiting && it.employeeId != me?.employeeId }
    val needsYou: List<PendingAction> get() = actions.filter { it.status == ActionStatus.Rejected && it.employeeId == me?.employeeId }
    /**
     * Counts only the user's waiting and rejected actions; waitingOthers never adds to it.
     */
    val syncBadge: Int get() = waitingMine.size + needsYou.size
    fun task(id: UUID): ShelfTask? = tasks.firstOrNull { it.taskId == id }
    fun view(id: UUID): TaskView? = task(id)?.let { viewOf(it, actions, me?.employeeId, now) }
}
