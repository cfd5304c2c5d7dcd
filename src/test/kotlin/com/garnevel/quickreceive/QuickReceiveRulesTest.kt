/*
 * Exercises the receiving rules directly, without Android: where a key-wedge scan is routed for a
 * given UI state, how a failed submit is classified, which printer a docket resolves to, and how
 * pending packs become receive lines. The counter-session test drives CounterReceiveController
 * against the in-memory Gateway on a TestScope with a StandardTestDispatcher. Launched work only
 * runs when the test calls runCurrent, so each controller call is followed by runCurrent before
 * the test checks what the gateway recorded. Each gateway answer is set by the test beforehand.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.CounterSessionDelivery
import com.garnevel.core.stockops.CounterSessionInvitation
import com.garnevel.core.stockops.CounterSessionSnapshot
import com.garnevel.core.stockops.CounterSessionState
import com.garnevel.core.stockops.QuickReceiveFailure
import com.garnevel.core.stockops.SubmitFailureKind
import com.garnevel.quickreceive.print.DocketPrinterMode
import com.garnevel.quickreceive.print.DocketPrinterSelection
import com.garnevel.quickreceive.print.DocketTargetResolution
import com.garnevel.quickreceive.print.NoPrinterReason
import com.garnevel.quickreceive.print.resolveDocketTarget
import com.garnevel.quickreceive.ui.HardwareScanRoute
import com.garnevel.quickreceive.ui.PendingReceiveProduct
import com.garnevel.quickreceive.ui.QuickReceiveLineKind
import com.garnevel.quickreceive.ui.QuickReceiveDestination
import com.garnevel.quickreceive.ui.QuickReceiveSheet
import com.garnevel.quickreceive.ui.QuickReceiveUiState
import com.garnevel.quickreceive.ui.hardwareScanRoute
import com.garnevel.quickreceive.ui.toReceiveLine
import com.garnevel.quickreceive.ui.withPendingQuantityAdded
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the receiving jobs rest on: where a wedge scan goes, which refused receives are tried
 * again, which printer a docket goes to, and how a counter session hands over its delivery.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class QuickReceiveRulesTest {

    @Test
    fun aWedgeScanCountsOnlyOnTheScanPageWithNoSheetOpen() {
        // A fresh state left on its default destination expects StartScanningFirst; only the Scan
        // destination counts a scan into the cart.
        val home = QuickReceiveUiState(storeName = "Store", deviceLabel = "Dock")
        assertEquals(HardwareScanRoute.StartScanningFirst, home.hardwareScanRoute())
        assertEquals(HardwareScanRoute.CaptureFirst, home.copy(destination = QuickReceiveDestination.Documents).hardwareScanRoute())
        val scanning = home.copy(destination = QuickReceiveDestination.Scan)
        assertEquals(HardwareScanRoute.Cart, scanning.hardwareScanRoute())
        // An open Quantity sheet swallows the scan even on the Scan page, while the Match sheet
        // with a line id routes it to that line.
        assertEquals(HardwareScanRoute.Ignore, scanning.copy(sheet = QuickReceiveSheet.Quantity).hardwareScanRoute())
        assertEquals(HardwareScanRoute.MatchLine, scanning.copy(sheet = QuickReceiveSheet.Match, matchLineId = UUID(0, 1)).hardwareScanRoute())
    }

    @Test
    fun outagesAreRetriedAndRefusalsAreNot() {
        assertEquals(SubmitFailureKind.Retryable, QuickReceiveFailure.classify(503, null))
        assertEquals(SubmitFailureKind.Retryable, QuickReceiveFailure.classify(429, null))
        // A null status with no code, as when no answer came back, is treated like an outage and
        // retried.
        assertEquals(SubmitFailureKind.Retryable, QuickReceiveFailure.classify(null, null))
        assertEquals(SubmitFailureKind.Permanent, QuickReceiveFailure.classify(409, "PO_ALREADY_RECEIVED"))
        assertEquals(SubmitFailureKind.Permanent, QuickReceiveFailure.classify(422, null))
        // Codes the back office marks as passing are retried whatever the status; an explicit flag wins.
        assertEquals(SubmitFailureKind.Retryable, QuickReceiveFailure.classify(422, "CONSIGNMENT_POSTING_INCOMPLETE"))
        // The explicit isRetryable = false beats the 503 status, which on its own would be
        // retried.
        assertEquals(SubmitFailureKind.Permanent, QuickReceiveFailure.classify(503, null, isRetryable = false))
    }

    @Test
    fun docketsGoToTheBuiltInPrinterOrSayWhyNot() {
        val automatic = DocketPrinterSelection()
        // On a Sunmi device the automatic selection finds the built-in printer with no bonded
        // devices and no Bluetooth permission.
        assertTrue(resolveDocketTarget(automatic, isSunmiDevice = true, bondedAddresses = emptySet(), hasBluetoothPermission = false) is DocketTargetResolution.Found)
        // Off a Sunmi device a bonded printer is no use without Bluetooth permission, so the
        // reason given is Permission.
        assertEquals(
            DocketTargetResolution.Missing(NoPrinterReason.Permission),
            resolveDocketTarget(automatic, isSunmiDevice = false, bondedAddresses = setOf("AA:BB"), hasBluetoothPermission = false),
        )
        // The stored address is lower case with a trailing space; the next assertion expects it to
        // match the bonded upper-case address, so the lookup must ignore case and surrounding
        // spaces.
        val bluetooth = DocketPrinterSelection(mode = DocketPrinterMode.Bluetooth, bluetoothAddress = "aa:bb:cc:dd:ee:ff ")
        assertTrue(resolveDocketTarget(bluetooth, false, setOf("AA:BB:CC:DD:EE:FF"), true) is DocketTargetResolution.Found)
        // Permission is granted but the chosen address is not among the bonded ones, giving
        // NotPaired.
        assertEquals(DocketTargetResolution.Missing(NoPrinterReason.NotPaired), resolveDocketTarget(bluetooth, false, setOf("11:22"), true))
        // Asking for the built-in printer on a device that is not Sunmi gives NoBuiltIn.
        assertEquals(
            DocketTargetResolution.Missing(NoPrinterReason.NoBuiltIn),
            resolveDocketTarget(DocketPrinterSelection(mode = DocketPrinterMode.BuiltIn), false, emptySet(), true),
        )
    }

    /** A counter session whose answers the test sets. */
    private class Gateway : CounterReceiveGateway {
        /**
         * Each invitation made and each session id cancelled is recorded, so the test can count
         * replacements and cancellations.
         */
        val created = mutableListOf<CounterSessionInvitation>()
        val cancelled = mutableListOf<UUID>()
        /**
         * The snapshot returned by every status call; it starts as Waiting.
         */
        var snapshot = CounterSessionSnapshot(CounterSessionState.Waiting, updatedAt = Instant.EPOCH)
        /**
         * Every invitation expires at 10:02:00, the time the ticks below are measured against.
         */
        var expiresAt: Instant = Instant.parse("2026-01-01T10:02:00Z")

        override suspend fun create(storeId: UUID, deviceLabel: String) =
            CounterSessionInvitation(UUID.randomUUID(), "https://x/c", "ABC123", expiresAt).also { created += it }

        override suspend fun status(sessionId: UUID) = snapshot

        override suspend fun cancel(sessionId: UUID) {
            cancelled += sessionId
        }
    }

    @Test
    fun aSentDeliveryOpensOnceAndAnUnusedCodeIsReplacedBeforeItExpires() {
        val scope = TestScope(StandardTestDispatcher())
        val gateway = Gateway()
        val opened = mutableListOf<UUID>()
        val controller = CounterReceiveController(gateway, UUID(1, 1), "Dock", scope) { _, delivery -> opened += delivery }
        controller.open()
        // Runs the create call queued by open, so exactly one invitation exists.
        scope.runCurrent()
        val first = gateway.created.single()

        // Still waiting 30 s before expiry: the code is replaced and the old session cancelled.
        controller.tick(Instant.parse("2026-01-01T10:01:30Z"))
        // The tick came at 10:01:30 with the session still Waiting, 30 s before the 10:02:00
        // expiry.
        scope.runCurrent()
        assertEquals(2, gateway.created.size)
        assertEquals(listOf(first.sessionId), gateway.cancelled)

        val delivery = UUID(2, 2)
        // The vendor has now sent: the snapshot carries delivery id UUID(2, 2).
        gateway.snapshot = CounterSessionSnapshot(
            CounterSessionState.Sent, connectionId = UUID(3, 3), updatedAt = Instant.EPOCH,
            delivery = CounterSessionDelivery(delivery, "Mak Teh DN-1", 2, BigDecimal("20")),
        )
        // Two ticks see the same Sent snapshot, yet the delivery must be opened only once.
        repeat(2) {
            controller.tick(Instant.parse("2026-01-01T10:01:00Z"))
            scope.runCurrent()
        }
        assertEquals(listOf(delivery), opened)
        // A sent session is left alone when the screen closes.
        controller.close()
        scope.runCurrent()
        // Only the first, replaced session was cancelled; closing added no cancel for the sent
        // one.
        assertEquals(1, gateway.cancelled.size)
    }

    @Test
    fun addedPacksGoOnAReceiveRowAndKeepTheReturnRow() {
        // One pack of this product holds 6 units.
        val cola = PendingReceiveProduct(UUID(0, 7), "885001", "C1", "Cola", "each", BigDecimal.ONE, false, packFactor = 6)
        // A return row for the same product, which adding received packs must leave alone.
        val returned = cola.toReceiveLine(2).copy(kind = QuickReceiveLineKind.Return)
        val state = QuickReceiveUiState(storeName = "Store", deviceLabel = "Dock", lines = listOf(returned), pendingProduct = cola)
        // Two packs at a factor of 6 add a separate Receive row of 2 × 6 = 12 units.
        val after = state.withPendingQuantityAdded(2)
        assertEquals(returned, after.lines.single { it.kind == QuickReceiveLineKind.Return })
        assertEquals(12, after.lines.single { it.kind == QuickReceiveLineKind.Receive }.quantity)
    }
}
