package com.garnevel.quickreceive.print

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.garnevel.core.hardware.AndroidThaiLinePainter
import com.garnevel.core.hardware.BluetoothPrinterConnection
import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterConnection
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.model.ConsignmentDocket
import com.garnevel.core.model.ConsignmentDocketLine
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.Store
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosRaster
import com.garnevel.feature.printing.EscPosReceiptRenderer
import java.math.BigDecimal
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope

/**
 * Prints consignment dockets to a receipt printer as raw ESC/POS bytes, through the built-in
 * Sunmi printer or a paired Bluetooth printer. All output goes through one [PrinterSpooler].
 *
 * @param settings Read on every print, so changing the printer in settings takes effect on the
 *   next docket without rebuilding the printing chain.
 */
class DocketPrinter(
    context: Context,
    scope: CoroutineScope,
    private val settings: () -> DocketPrinterSelection,
) {
    /**
     * Keeps the application context so connections opened later never hold on to an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * The spooler opens connections through open, so the transport comes from each resolved
     * target.
     */
    private val spooler = PrinterSpooler(scope, ::open, EscPos.PAPER_CUT)

    /**
     * Width is a function rather than a value, so a paper size change in settings still reaches
     * this single lazily built painter.
     */
    private val thaiLinePainter by lazy {
        AndroidThaiLinePainter({ EscPosRaster.dotsFor(EscPos.columnsFor(settings().paperSize)) })
    }

    /**
     * EscPos.rasterPainterProvider is overwritten here, so the DocketPrinter created last supplies
     * the painter for all ESC/POS rendering.
     */
    init {
        // Thai is rasterised only in picture mode; one lazily created painter serves every print.
        EscPos.rasterPainterProvider = {
            if (thaiTextMode() == ThaiTextMode.Picture) thaiLinePainter else null
        }
    }

    /**
     * How this printer renders Thai, from the current settings and whether this is a Sunmi
     * device — see [docketThaiTextMode].
     */
    fun thaiTextMode(): ThaiTextMode = docketThaiTextMode(settings(), isSunmiDevice())

    /**
     * Built per print, so a change of device language shows on the next docket.
     */
    private fun renderer() = EscPosReceiptRenderer(java.util.Locale.getDefault().language)

    /**
     * Built per print, so the design always follows the paper size currently in settings.
     */
    private fun design() = ReceiptDesign.standard(settings().paperSize)

    /** Renders and prints a consignment delivery docket. */
    suspend fun printDeliveryDocket(docket: ConsignmentDocket, store: Store): DocketPrintResult =
        send(renderer().renderConsignmentDeliveryDocket(docket, store, design()))

    /** Renders and prints a consignment collection docket. */
    suspend fun printCollectionDocket(docket: ConsignmentDocket, store: Store): DocketPrintResult =
        send(renderer().renderConsignmentCollectionDocket(docket, store, design()))

    /** Prints a small test delivery docket carrying [label]. */
    suspend fun printTestDocket(store: Store, label: String): DocketPrintResult {
        // One line with quantity 1, where the label serves as both the supplier name and the line
        // product name.
        val docket = ConsignmentDocket(
            no = "TEST",
            supplierName = label,
            timestamp = OffsetDateTime.now(),
            lines = listOf(ConsignmentDocketLine(productName = label, deliveredQuantity = BigDecimal.ONE)),
        )
        return send(renderer().renderConsignmentDeliveryDocket(docket, store, design()))
    }

    /**
     * The target is resolved on every send; when it is Missing, the spooler is never called.
     */
    private suspend fun send(bytes: ByteArray): DocketPrintResult =
        when (val resolution = resolve()) {
            is DocketTargetResolution.Missing -> DocketPrintResult.NoPrinter(resolution.reason)
            is DocketTargetResolution.Found -> when (
                val outcome = spooler.print(resolution.target, listOf(bytes))
            ) {
                is PrintOutcome.Printed -> DocketPrintResult.Sent(resolution.target.transport)
                is PrintOutcome.Failed -> DocketPrintResult.Failed(outcome.reason)
            }
        }

    /** Which printer a docket would go to right now, per the settings and the available hardware. */
    fun resolve(): DocketTargetResolution = resolveDocketTarget(
        selection = settings(),
        isSunmiDevice = SunmiPrinterConnection.isSunmiDevice(),
        bondedAddresses = bondedPrinters().map { it.address }.toSet(),
        hasBluetoothPermission = hasBluetoothPermission(),
    )

    /** Bluetooth pairing needs the runtime BLUETOOTH_CONNECT grant on Android 12+; ask before nagging the user. */
    fun needsBluetoothPermission(): Boolean =
        !hasBluetoothPermission() && when (settings().mode) {
            // Automatic needs the grant only on non-Sunmi devices; BuiltIn never needs it.
            DocketPrinterMode.Automatic -> !isSunmiDevice()
            DocketPrinterMode.BuiltIn -> false
            DocketPrinterMode.Bluetooth -> true
        }

    /**
     * SDK 31 is Android 12; earlier versions have no runtime BLUETOOTH_CONNECT grant to check.
     */
    fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    fun bondedPrinters(): List<BondedBluetoothPrinter> =
        // Listing paired devices needs the Bluetooth grant.
        if (hasBluetoothPermission()) BluetoothPrinterConnection.bondedPrinters(appContext) else emptyList()

    fun isSunmiDevice(): Boolean = SunmiPrinterConnection.isSunmiDevice()

    /** Opens the connection for a resolved target; `null` when the transport can't be reached. */
    private fun open(target: PrinterTargetRef): PrinterConnection? = when (target.transport) {
        PrinterConnectionType.BuiltIn -> SunmiPrinterConnection(appContext)
        PrinterConnectionType.Bluetooth -> BluetoothPrinterConnection(appContext, target.address)
        else -> null // other transports aren't driven here
    }
}
