package com.garnevel.core.hardware

import com.garnevel.core.model.PrinterTargetRef
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Per-printer serial queue over cached connections. One consumer per printer target owns the
 * connection, so jobs for the same printer cannot interleave bytes. A failure drops the cached
 * connection so the next job reconnects.
 */
class PrinterSpooler(
    private val scope: CoroutineScope,
    private val open: suspend (PrinterTargetRef) -> PrinterConnection?,
    /** Cut command appended to each document when the caller asks for a cut per copy. */
    private val cut: ByteArray,
    /** Keep the thrown cause on a [PrintOutcome.Failed]; off by default. */
    private val retainFailureCause: Boolean = false,
) {
    private val lock = Any()
    private val queues = HashMap<String, Channel<Job>>()
    private val connections = HashMap<String, PrinterConnection>()

    /** Fire-and-forget: queues the documents without blocking the caller. */
    fun submit(
        target: PrinterTargetRef,
        documents: List<ByteArray>,
        cutAfterEach: Boolean = false,
        onOutcome: (PrintOutcome) -> Unit = {},
    ) {
        // An empty list reports Printed at once on the caller's thread, without queueing or
        // opening a connection.
        if (documents.isEmpty()) return onOutcome(PrintOutcome.Printed)
        enqueue(target, onOutcome) { connection ->
            documents.forEach { document ->
                connection.send(if (cutAfterEach) document + cut else document)
            }
        }
    }

    /**
     * Probe reachability. The check goes through the serial queue, so it never races queued
     * print work; on a failure the cached connection is dropped.
     */
    suspend fun probe(target: PrinterTargetRef): Boolean = probeOutcome(target) is PrintOutcome.Printed

    /** [probe] that reports the full outcome instead of a plain flag. */
    suspend fun probeOutcome(target: PrinterTargetRef): PrintOutcome {
        return suspendCancellableCoroutine { continuation ->
            enqueue(target, { outcome ->
                if (continuation.isActive) continuation.resume(outcome)
            }) { connection ->
                val reachable = if (connection is ReachablePrinterConnection) {
                    connection.probeReachable()
                } else {
                    check(connection.isAvailable()) { "printer did not answer the probe" }
                    true
                }
                check(reachable) { "printer did not answer the probe" }
            }
        }
    }

    /**
     * Queue [operation] behind pending printer work and suspend until it finishes: an
     * exclusive window on the printer's serial queue. Nothing else is written inside it, and
     * queued document jobs wait for it. The operation runs in the caller's context.
     */
    suspend fun <T> exclusive(target: PrinterTargetRef, operation: suspend (PrinterConnection) -> T): T {
        val caller = coroutineContext
        // The deferred has no parent, so a failure is only thrown from await. It is cancelled when
        // the caller stops waiting, so the consumer then skips the operation.
        val result = CompletableDeferred<T>()
        enqueue(target, onOutcome = { outcome ->
            if (outcome is PrintOutcome.Failed && result.isActive) {
                // Hand the failure reason to the waiting caller.
                result.completeExceptionally(IOException(outcome.reason))
            }
        }) { connection ->
            if (result.isActive) {
                // This throws if the caller was cancelled after the isActive check. The consumer
                // then reports Failed and drops the connection.
                caller.ensureActive()
                // The consumer waits for this call, so the printer's queue stays held until the
                // operation returns. An exception is reported as Failed, and onOutcome passes it
                // to the caller as an IOException.
                result.complete(withContext(caller) { operation(connection) })
            }
        }
        return try { result.await() } finally { result.cancel() }
    }

    private fun enqueue(
        target: PrinterTargetRef,
        onOutcome: (PrintOutcome) -> Unit,
        work: suspend (PrinterConnection) -> Unit,
    ) {
        // The channel is unlimited, so trySend never suspends and is not refused for a full
        // buffer.
        queueFor(target).trySend(Job(work, onOutcome))
    }

    /** Suspend until the documents are sent, or report why not. */
    suspend fun print(
        target: PrinterTargetRef,
        documents: List<ByteArray>,
        cutAfterEach: Boolean = false,
    ): PrintOutcome = suspendCancellableCoroutine { continuation ->
        submit(target, documents, cutAfterEach) { outcome ->
            if (continuation.isActive) continuation.resume(outcome)
        }
    }

    /** Close and forget every cached connection. */
    suspend fun closeAll() {
        // The connections are copied and cleared under the lock but closed outside it, so a slow
        // close does not block other callers.
        val open = synchronized(lock) {
            connections.values.toList().also { connections.clear() }
        }
        open.forEach { runCatching { it.close() } }
    }

    private fun queueFor(target: PrinterTargetRef): Channel<Job> = synchronized(lock) {
        queues.getOrPut(target.key) {
            // Each key gets exactly one channel and one consumer coroutine. They are created under
            // the lock, so concurrent first submits share them.
            Channel<Job>(Channel.UNLIMITED).also { channel ->
                scope.launch { consume(target, channel) }
            }
        }
    }

    private suspend fun consume(target: PrinterTargetRef, channel: Channel<Job>) {
        for (job in channel) {
            val outcome = try {
                val connection = connectionFor(target)
                    ?: error("no transport for ${target.key}")
                job.work(connection)
                PrintOutcome.Printed
            } catch (error: Throwable) {
                PrintOutcome.Failed(
                    error.message ?: error::class.simpleName ?: "print failed",
                    if (retainFailureCause) error else null,
                )
            }
            // The connection is dropped before the callback runs, so the next job on this queue
            // opens a fresh one.
            if (outcome is PrintOutcome.Failed) dropConnection(target.key)
            // A throwing callback must not end the consumer loop, or later jobs for this printer
            // would never run.
            runCatching { job.onOutcome(outcome) }
        }
    }

    private suspend fun connectionFor(target: PrinterTargetRef): PrinterConnection? {
        synchronized(lock) { connections[target.key] }?.let { return it }
        val opened = open(target) ?: return null
        // If isAvailable throws, the connection counts as unavailable and is closed.
        if (runCatching { opened.isAvailable() }.getOrDefault(false)) {
            // An entry that is already present wins over the newly opened connection.
            return synchronized(lock) { connections.getOrPut(target.key) { opened } }
        }
        runCatching { opened.close() }
        return null
    }

    private suspend fun dropConnection(key: String) {
        synchronized(lock) { connections.remove(key) }?.let { runCatching { it.close() } }
    }

    private class Job(
        val work: suspend (PrinterConnection) -> Unit,
        val onOutcome: (PrintOutcome) -> Unit,
    )
}
