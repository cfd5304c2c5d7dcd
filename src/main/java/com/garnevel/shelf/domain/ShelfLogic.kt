package com.garnevel.shelf.domain

import com.garnevel.shelf.net.Outcome
import com.garnevel.shelf.net.ScanKind
import com.garnevel.shelf.net.ScanResult
import com.garnevel.shelf.net.ShelfTask
import com.garnevel.shelf.net.TaskKind
import com.garnevel.shelf.net.TaskState
import com.garnevel.shelf.queue.ActionKind
import com.garnevel.shelf.queue.ActionStatus
import com.garnevel.shelf.queue.PendingAction

import java.math.BigDecimal
import java.time.Duration
import java.time.OffsetDateTime
import java.util.UUID

/** Клейм действует, если он есть и аренда не истекла (или не задана). */
fun ShelfTask.isClaimLive(now: OffsetDateTime): Boolean =
    claimedById != null && (leaseUntil == null || leaseUntil.isAfter(now))

/** Собирает проекцию задания из полученного состояния, локальных действий и пользователя. */
fun viewOf(
    task: ShelfTask,
    actions: List<PendingAction>,
    userId: UUID?,
    now: OffsetDateTime,
): TaskView {
    val open = actions.filter { it.taskId == task.taskId && it.status == ActionStatus.Waiting }
    val pick = open.lastOrNull { it.kind == ActionKind.Pick }
    val place = open.lastOrNull { it.kind == ActionKind.Place }
    val count = open.lastOrNull { it.kind == ActionKind.Count }

    // Ожидающие локальные действия продвигают состояние поверх серверного.
    val localState =
        when {
            // A pending Count also means Placed, since counting follows placement. The Count
            // itself is reported only through countSaved.
            count != null -> TaskState.Placed
            place != null -> TaskState.Placed
            pick != null -> TaskState.Picked
            else -> task.state
        }

    // Моё: занято мной, назначено мне без действующего клейма, или есть мои ожидающие действия.
    val hasQueued = open.isNotEmpty()
    // Any waiting local action makes the task mine even while another user's live claim exists, so
    // mine and lockedBySomeoneElse can both be true.
    val mine =
        userId != null && (
            task.claimedById == userId ||
                (task.assignedToId == userId && !task.isClaimLive(now)) ||
                hasQueued
        )
    val lockedBySomeoneElse =
        userId != null && task.claimedById != null &&
            task.claimedById != userId && task.isClaimLive(now)

    // The latest waiting Pick or Place quantity replaces the server figure until it is sent.
    return TaskView(
        task = task,
        state = localState,
        picked = pick?.quantity ?: task.picked,
        placed = place?.quantity ?: task.placed,
        pendingSync = hasQueued,
        countSaved = count != null,
        mine = mine,
        heldByOther = lockedBySomeoneElse,
    )
}

private val URGENT_REASONS = setOf("ConfirmedEmpty", "NoSource") // confirmed-empty / нет наличия
val TaskView.isUrgent: Boolean
    get() = task.reasonCode in URGENT_REASONS || task.reasonArgs["Estimate"]?.trim() == "0"

fun inboxFor(
    tab: InboxTab,
    views: List<TaskView>,
    me: UUID?,
): List<TaskView> {
    // Закрытые задания остаются в списке, только пока их локальные действия ждут отправки.
    val visible = views.filter { it.task.isOpen || it.pendingSync }
    return when (tab) {
        InboxTab.Mine -> visible.filter { it.mine }
        // «Свободные» — не мои, закреплённые за мной или ни за кем; без заданий на ревизии.
        InboxTab.Available ->
            visible.filter {
                !it.mine &&
                    (it.task.assignedToId == null || it.task.assignedToId == me) &&
                    it.task.state != TaskState.Review
            }
        // The Urgent tab ignores ownership and shows tasks claimed by anyone.
        InboxTab.Urgent -> visible.filter { it.isUrgent && it.task.state != TaskState.Review }
    }
}

/** Группы по зоне: без зоны — в конце, остальные по алфавиту; внутри — по коду места. */
fun groupByZone(views: List<TaskView>): List<Pair<String?, List<TaskView>>> =
    views.groupBy { it.task.zone }
        .toList()
        .sortedWith(
            compareBy(
                { it.first == null },
                { it.first?.lowercase() ?: "" },
            ),
        )
        .map { (zone, list) ->
            zone to list.sortedWith(compareBy({ it.task.locationCode }))
        }

fun minutesSince(
    time: OffsetDateTime?,
    now: OffsetDateTime,
): Long? {
    val t = time ?: return null
    // A time in the future gives 0, not a negative value. Minutes are truncated, so 90 seconds
    // gives 1.
    return Duration.between(t, now).toMinutes().coerceAtLeast(0)
}

/** Изменения заменяют текущие задания, кроме более старых версий; возвращаются только открытые. */
fun mergeTasks(
    current: List<ShelfTask>,
    changed: List<ShelfTask>,
): List<ShelfTask> {
    val byId = current.associateBy { it.taskId }.toMutableMap()
    for (task in changed) {
        val old = byId[task.taskId]
        // Equal versions still replace the stored task, and a later entry in changed overrides an
        // earlier one for the same id.
        if (old != null && task.version < old.version) continue
        byId[task.taskId] = task
    }
    // Closed tasks are dropped even when they were not in changed.
    return byId.values.filter { it.isOpen }
}

// ─── Маршрут задания ────────────────────────────────────────────────────────
// Для уборки источник и назначение меняются местами.

fun sourceCode(task: ShelfTask): String = if (task.kind == TaskKind.Clear) task.locationCode else task.fromLocation

fun destinationCode(task: ShelfTask): String = if (task.kind == TaskKind.Clear) task.fromLocation else task.locationCode

fun needsPick(task: ShelfTask): Boolean = task.kind != TaskKind.Check

fun needsCount(task: ShelfTask): Boolean = task.kind != TaskKind.Clear

/** Куда вести активный клейм. */
fun resumeStep(view: TaskView): Step =
    when (view.state) {
        TaskState.Suggested, TaskState.Assigned,
        TaskState.Partial, TaskState.Blocked, TaskState.Unknown,
        -> Step.Detail
        TaskState.Claimed -> if (needsPick(view.task)) Step.ScanSource else Step.ScanDestination
        TaskState.Picked -> Step.ScanDestination
        // Once a count is saved locally, a placed task goes straight to Done.
        TaskState.Placed -> if (!view.countSaved && needsCount(view.task)) Step.Count else Step.Done
        TaskState.Completed, TaskState.Review, TaskState.Cancelled -> Step.Done
    }

/**
 * Null never matches, even against another null.
 */
private fun same(
    a: String?,
    b: String?,
): Boolean = a != null && b != null && a.trim().equals(b.trim(), ignoreCase = true)

/**
 * Роль скана на экране источника/назначения. Если сервер не классифицировал скан,
 * роль определяется сравнением с кодами задания.
 */
fun checkScan(
    task: ShelfTask,
    step: Step,
    code: String,
    result: ScanResult?,
    previousCode: String?,
): ScanCheck {
    var value = code.trim()
    // Защита от двойного сигнала сканера.
    if (previousCode != null && same(value, previousCode)) return ScanCheck.Duplicate(value)

    val expected = if (step == Step.ScanSource) sourceCode(task) else destinationCode(task)
    val kind =
        result?.kind
            ?: when {
                // On the source step, scanning the task's own location still counts as a location.
                // For non-Clear tasks it then ends as WrongLocation instead of NotKnown.
                same(value, expected) || same(value, task.locationCode) -> ScanKind.Location
                same(value, task.productCode) -> ScanKind.Product
                else -> ScanKind.Unknown
            }

    return when (kind) {
        ScanKind.Product -> {
            val productMatches =
                if (result?.productId != null) {
                    // When the server resolved a product id, only the id decides and the scanned
                    // text is ignored.
                    result.productId == task.productId
                } else {
                    same(value, task.productCode)
                }
            if (productMatches) {
                if (step == Step.ScanSource) {
                    ScanCheck.ProductMatch(value)
                } else {
                    // On the destination step a correct product is not accepted by itself; the
                    // user is asked for the expected location.
                    ScanCheck.NeedLocation(expected)
                }
            } else {
                ScanCheck.WrongProduct(result?.productName ?: value, task.productName)
            }
        }
        ScanKind.Location, ScanKind.Source -> {
            // Код локации от сервера приоритетнее отсканированного.
            value = result?.locationCode ?: value
            if (same(value, expected)) {
                ScanCheck.LocationMatch(value)
            } else {
                ScanCheck.WrongLocation(value, expected)
            }
        }
        ScanKind.Unknown -> ScanCheck.NotKnown(value)
    }
}

fun normalizeScan(raw: String): String =
    raw.trim().replace("\n", "").replace("\r", "")

// ─── Петли заполнения ───────────────────────────────────────────────────────

val PickReasons = listOf("BinShort", "Damaged", "Expired", "NotFound", "Other")
val LeftoverRoutes = listOf("ReturnToSource", "Damaged", "OtherShelf")

/** Факт в штуках: упаковки × кратность + поштучные. */
fun pickTotal(
    packs: Int,
    loose: Int,
    packSize: Int?,
): Int = packs.coerceAtLeast(0) * (packSize ?: 0) + loose.coerceAtLeast(0)

/** Нужна причина, если взято меньше назначения. */
fun pickNeedsReason(
    total: Int,
    suggested: BigDecimal,
): Boolean = BigDecimal(total) < suggested

/** Обратное разложение штук на упаковки и остаток. */
fun splitPacks(
    quantity: Int,
    packSize: Int?,
): Pair<Int, Int> =
    if (packSize != null && packSize > 1) {
        // 25 units with a pack size of 6 give (4, 1). A pack size of 1 or null gives (0, 25). This
        // is the inverse of pickTotal, which ignores packs when the size is null.
        quantity / packSize to quantity % packSize
    } else {
        0 to quantity
    }

/**
 * Overplacing is clamped: picked 5 and placed 7 give 0.
 */
fun leftoverAfterPlace(
    picked: Int,
    placed: Int,
): Int = (picked - placed).coerceAtLeast(0)

// ─── Исход и факт очереди ───────────────────────────────────────────────────

/**
 * Итог задания по его локальным действиям: отказ, ожидание отправки, ревизия
 * или завершение. Завершённым задание считается только при подтверждённом
 * финальном действии (Count или Place) с номером документа.
 */
fun completionOf(
    task: ShelfTask,
    actions: List<PendingAction>,
): Completion {
    val mine = actions.filter { it.taskId == task.taskId && it.status != ActionStatus.Dismissed }
    // The chain is ordered by creation time, so the reported refusal is the earliest rejected
    // action.
    val chain = mine.sortedBy { it.createdAt }

    fun refusal(): Completion.Refused? = chain.firstOrNull { it.status == ActionStatus.Rejected }?.let { Completion.Refused(it) }

    val waiting = chain.filter { it.status == ActionStatus.Waiting }
    val confirmed = chain.filter { it.status == ActionStatus.Confirmed }
    // Сначала отказ во всей цепочке, не только впереди ожидающих.
    refusal()?.let { return it }
    // Any unsent action keeps the task pending, even if a confirmed final action already exists.
    if (waiting.isNotEmpty()) return Completion.PendingSync(waiting, confirmed)

    // Финальное действие: Count, если задание требует пересчёта, иначе Place.
    val expected = if (needsCount(task)) ActionKind.Count else ActionKind.Place
    // For Clear tasks the final action is Place; for all others it is Count.
    val final = confirmed.lastOrNull { it.kind == expected }
        ?: return Completion.PendingSync(emptyList(), confirmed)
    val place = confirmed.lastOrNull { it.kind == ActionKind.Place }

    val review = final.outcome === Outcome.NeedsReview || final.resultTaskState == "Review"
    if (review) {
        return Completion.Review(
            receiptNo = final.receiptNo,
            counted = final.countCounted ?: final.quantity,
            expected = final.countExpected,
        )
    }
    // Без номера документа подтверждение ещё не окончательное.
    val receipt = final.receiptNo ?: return Completion.PendingSync(emptyList(), confirmed)
    return Completion.Complete(
        receiptNo = receipt,
        placed = place?.quantity,
        counted = final.countCounted ?: final.quantity.takeIf { expected == ActionKind.Count },
        answeredAt = final.answeredAt,
    )
}

// ─── Правила смены ──────────────────────────────────────────────────────────

/** Мои задания, где товар взят, но ещё не разложен. */
fun holdingGoods(views: List<TaskView>): List<TaskView> = views.filter { it.mine && it.state == TaskState.Picked }

/**
 * Разрешён ли вход в другой магазин. Взятый, но не разложенный товар
 * и неотправленные действия запрещают смену.
 */
fun canSwitchStore(
    views: List<TaskView>,
    waiting: Int,
): SwitchCheck {
    val holding = holdingGoods(views)
    return when {
        // Held goods take priority over unsent actions, but the waiting count is still passed
        // along.
        holding.isNotEmpty() -> SwitchCheck.Holding(holding, waiting)
        waiting > 0 -> SwitchCheck.Unsent(waiting)
        else -> SwitchCheck.Allowed
    }
}
