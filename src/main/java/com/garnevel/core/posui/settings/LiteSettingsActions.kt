package com.garnevel.core.posui.settings

import com.garnevel.core.model.DeviceResetBlockers
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.shareshop.ShareShopSource
import com.garnevel.core.provisioning.BackOfficeLinkTarget
import java.util.UUID

/**
 * Host callbacks driving the lite settings screen.
 */
public interface LiteSettingsActions {
    /**
     * These members have no default body, so every host must implement them.
     */
    public fun refreshPrinters()
    public fun selectPrinterMode(mode: PrinterMode)
    public fun selectBluetoothPrinter(address: String)
    public fun testPrinter()
    public fun selectPaperSize(size: PaperSize)
    public fun selectReceiptDesign(receiptDesignId: UUID)
    public fun selectThaiTextMode(mode: ThaiTextMode)
    /**
     * Takes the code page as a plain Int; nothing here checks its range.
     */
    public fun selectThaiCodePage(page: Int)
    /** Whether a printer is ready for raw output. */
    public val canPrintRaw: Boolean get() = false
    /** Writes raw bytes to the printer; true on success. */
    public suspend fun printRaw(data: ByteArray): Boolean = false
    /**
     * Unlike printRaw, this has no default, so every host must supply it even when canPrintRaw is
     * false.
     */
    public fun printThaiCodePageTest()
    public fun resetToDefault()

    /** Current back-office web URL. */
    public fun backOfficeUrl(): String

    /**
     * Only receives the edited value; this interface exposes no getter for a server URL.
     */
    public fun onServerUrlChange(value: String)

    public fun save()

    /** Pull the latest shop data into device storage. */
    public suspend fun syncNow(): LiteSyncResult

    /** On-demand share payload for the "Share shop" screen. Default null = no screen. */
    public fun shareShopSource(): ShareShopSource? = null

    /** Resets the device. */
    public fun resetDevice()

    /** Read the reset-device blockers. Null means unavailable. */
    public suspend fun readResetBlockers(): DeviceResetBlockers? = null

    /** The back-office link target; null means not supported. */
    public fun backOfficeLinkTarget(): BackOfficeLinkTarget? = null

    /** Called after the shop country has changed. Default does nothing. */
    public suspend fun onShopCountryChanged() {}
}
