/*
 * Keeps the printer settings screen's state in one StateFlow and updates it as the screen acts.
 * onAppear loads the stored selection and the device flag, then refresh reads the live printer
 * facts: paired printers, permission, resolved target and text mode. Each setter goes through
 * save, which stores the new selection, clears any status message and refreshes, so the stored and
 * shown settings stay in step. testPrint marks printing, prints on the stock operations scope and
 * turns the result into a status string id.
 */
package com.garnevel.quickreceive.print

import com.garnevel.core.hardware.BondedBluetoothPrinter
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.Store
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DocketPrinterSettingsViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(DocketPrinterSettingsUiState())
    val state: StateFlow<DocketPrinterSettingsUiState> = _state.asStateFlow()

    /**
     * Stored settings and the device flag are read once here; refresh then re-reads the parts that
     * are also re-read after every save and test print.
     */
    fun onAppear() {
        _state.update {
            it.copy(
                selection = container.printerSettings.load(),
                isSunmiDevice = container.docketPrinter.isSunmiDevice(),
            )
        }
        refresh()
    }

    fun refresh() {
        val printer = container.docketPrinter
        _state.update {
            it.copy(
                bondedPrinters = printer.bondedPrinters(),
                needsBluetoothPermission = !printer.hasBluetoothPermission(),
                resolution = printer.resolve(),
                thaiTextMode = printer.thaiTextMode(),
            )
        }
    }

    fun setMode(mode: DocketPrinterMode) = save { it.copy(mode = mode) }

    fun setPaperSize(size: PaperSize) = save { it.copy(paperSize = size) }

    fun setThaiTextMode(mode: ThaiTextMode) = save { it.copy(thaiTextMode = mode) }

    fun choosePrinter(printer: BondedBluetoothPrinter) {
        // Picking a paired printer also switches the mode to Bluetooth and stores the printer's
        // address and name together in one save.
        save { it.copy(mode = DocketPrinterMode.Bluetooth, bluetoothAddress = printer.address, bluetoothName = printer.name) }
    }

    /**
     * The change is applied to the selection currently shown, stored first and then shown with an
     * empty status, so an earlier test-print message never stays next to changed settings.
     */
    private fun save(change: (DocketPrinterSelection) -> DocketPrinterSelection) {
        val updated = change(_state.value.selection)
        container.printerSettings.save(updated)
        _state.update { it.copy(selection = updated, statusId = null, statusArg = null, statusIsError = false) }
        refresh()
    }

    fun testPrint() {
        // Blank store name when the device has no credentials yet.
        val storeName = container.stockOps.provisioningStore.credentials()?.storeName.orEmpty()

        // statusIsError is left alone here because each result branch below sets it again;
        // statusArg stays null unless the print fails.
        _state.update { it.copy(printing = true, statusId = null, statusArg = null) }
        container.stockOps.scope.launch {
            // Anything thrown by the print call becomes a Failed result, so printing is reset
            // below in every case; an exception without a message shows its class name instead.
            val result = try {
                container.docketPrinter.printTestDocket(Store(name = storeName), "Quick Receive")
            } catch (e: Throwable) {
                DocketPrintResult.Failed(e.message ?: e::class.java.simpleName)
            }
            _state.update { state ->
                when (result) {
                    is DocketPrintResult.Sent -> state.copy(
                        printing = false,
                        statusId = if (result.transport == PrinterConnectionType.BuiltIn) {
                            R.string.printer_docket_sent_builtin
                        } else {
                            R.string.printer_docket_sent_bluetooth
                        },
                        statusIsError = false,
                    )
                    is DocketPrintResult.NoPrinter -> state.copy(
                        printing = false,
                        statusId = result.reason.messageId(),
                        statusIsError = false,
                    )
                    is DocketPrintResult.Failed -> state.copy(
                        printing = false,
                        statusId = R.string.printer_docket_failed,
                        statusArg = result.reason,
                        statusIsError = true,
                    )
                }
            }
            // Printer facts are re-read only after the result has been shown.
            refresh()
        }
    }
}
