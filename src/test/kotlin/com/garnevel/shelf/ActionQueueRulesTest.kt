/*
 * Drives ActionQueue's drain against an in-memory store, with a lambda as the sender, and checks
 * three things: the order steps go out, how one step's answered version feeds the next, and what a
 * transient failure or a refusal leaves behind. Each test queues a pick and then a place on the
 * same task, with createdAt 1 and 2, and reads the outcome back through the report or find.
 */
package com.garnevel.shelf

import com.garnevel.shelf.net.CommandAnswer
import com.garnevel.shelf.net.CommandResult
import com.garnevel.shelf.net.Outcome
import com.garnevel.shelf.net.commandBody
import com.garnevel.shelf.net.CommandStamp
import com.garnevel.shelf.queue.ActionKind
import com.garnevel.shelf.queue.ActionQueue
import com.garnevel.shelf.queue.ActionStatus
import com.garnevel.shelf.queue.InMemoryActionStore
import com.garnevel.shelf.queue.PendingAction
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The outbox's sending rules: order, the version chain on one task, and stopping on no network. */
class ActionQueueRulesTest {
    private val me = UUID.randomUUID()
    private val task = UUID.randomUUID()

    /**
     * Every action shares one employee and one task, so all queued steps fall in one version
     * chain. The stamp's 3 is the ExpectedVersion the first step sends, as the first test asserts.
     */
    private fun action(key: String, at: Long, kind: ActionKind = ActionKind.Pick) = PendingAction(
        key = key, kind = kind, route = "tasks/$task/${kind.name.lowercase()}",
        body = commandBody(CommandStamp(key, 3, me, "Aisyah", null, OffsetDateTime.now())),
        storeId = null, taskId = task, employeeId = me, employeeName = "Aisyah", productId = null,
        productName = "Water", locationCode = "A-01-1", quantity = null, detail = null, createdAt = at,
    )

    /**
     * Builds a 200 Ok answer whose result carries a task parsed from JSON with the given version,
     * so the queue has a returned version to hand on to the next step.
     */
    private fun ok(version: Int) = CommandAnswer.Answered(
        200, CommandResult(Outcome.Ok, "Ok", emptyMap(), null, null, null),
    ).let { answer ->
        // The answered task carries the new version the next step must name.
        answer.copy(result = answer.result.copy(task = com.garnevel.shelf.net.parseTask(
            com.garnevel.shelf.net.readJson("""{"ShelfTaskId":"$task","Version":$version}"""),
        )))
    }

    @Test
    fun aLaterStepOnTheSameTaskNamesTheVersionTheEarlierStepReturned() = runBlocking {
        // The clock is pinned at 1,000 so every test sees the same time.
        val queue = ActionQueue(InMemoryActionStore(), now = { 1_000 })
        queue.enqueue(action("pick", 1))
        queue.enqueue(action("place", 2, ActionKind.Place))
        val sent = ArrayList<String>()
        // The sender records each body before answering with version sent.size + 3. The pick is
        // the first call, so sent.size is 1 and its answer carries 4, which the place's body must
        // then name.
        val report = queue.drain(me, { _, body -> sent += body; ok(sent.size + 3) })
        assertEquals(2, report.confirmed)
        assertEquals(listOf(3, 4), sent.map { com.garnevel.shelf.net.readJson(it).path("ExpectedVersion").asInt() })
    }

    @Test
    fun noNetworkStopsTheSweepAndHoldsEveryLaterStep() = runBlocking {
        val queue = ActionQueue(InMemoryActionStore(), now = { 1_000 })
        queue.enqueue(action("pick", 1))
        queue.enqueue(action("place", 2, ActionKind.Place))
        var calls = 0
        // Every call answers Transient. One call, with both steps still waiting, shows the place
        // was never tried after the pick failed, while the pick's attempt was still counted.
        val report = queue.drain(me, { _, _ -> calls++; CommandAnswer.Transient("offline") })
        assertEquals(1, calls)
        assertEquals(2, report.stillWaiting)
        assertEquals(1, queue.find("pick")!!.attempts)
    }

    @Test
    fun aRefusedStepSetsTheRestOfItsTaskAside() = runBlocking {
        val queue = ActionQueue(InMemoryActionStore(), now = { 1_000 })
        queue.enqueue(action("pick", 1))
        queue.enqueue(action("place", 2, ActionKind.Place))
        // A 409 with InsufficientSource refuses the pick, which becomes Rejected. The place is
        // never sent and stays Waiting.
        val refused = CommandAnswer.Answered(409, CommandResult(Outcome.InsufficientSource, "InsufficientSource", mapOf("Free" to "2"), null, null, null))
        var calls = 0
        queue.drain(me, { _, _ -> calls++; refused })
        assertEquals(1, calls)
        assertEquals(ActionStatus.Rejected, queue.find("pick")!!.status)
        assertEquals(ActionStatus.Waiting, queue.find("place")!!.status)
    }
}
