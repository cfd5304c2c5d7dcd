package com.garnevel.service.lite.ui.checkout

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Ticket
import com.garnevel.service.lite.di.AfterChargeOutcome
import java.util.concurrent.CancellationException

/**
 * Charge → follow-up orchestration as a pure, DI-free flow.
 *
 * [charge] performs the backend charge and must throw on failure. When it
 * returns, the sale has **definitely happened** — [afterCharge] is the
 * post-charge follow-up and is attempted **best-effort**:
 *
 * - A thrown failure here is NOT treated as a charge failure; it is reported
 *   through the returned [AfterChargeOutcome] instead.
 * - Cancellation from [charge] or [afterCharge] always propagates.
 */
object ChargeFlow {

    suspend fun run(
        charge: suspend () -> Pair<Ticket, Receipt>,
        afterCharge: suspend (Ticket, Receipt) -> AfterChargeOutcome,
    ): ChargeOutcome {
        val (ticket, receipt) = try {
            charge()
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch below, which would otherwise swallow coroutine
            // cancellation and report it as a failed charge.
            throw e
        } catch (t: Throwable) {
            // Pre-charge failure: the sale did not happen.
            return ChargeOutcome.Failed(t)
        }

        // The charge succeeded — everything from here on is best-effort and
        // must label itself as a follow-up, never as a charge failure.
        val followUp = try {
            afterCharge(ticket, receipt)
        } catch (e: CancellationException) {
            // Same ordering here, so a cancelled follow-up is never turned into a Paid result.
            throw e
        } catch (t: Throwable) {
            // Falls back to the exception's class name when it has no message.
            AfterChargeOutcome(
                false,
                null,
                t.message ?: t::class.simpleName,
            )
        }

        // Paid is returned even when the follow-up threw, because the sale already happened.
        return ChargeOutcome.Paid(ticket, receipt, followUp)
    }
}
