/*
 * Persists the docket printer selection in a private preferences file and rebuilds it on load.
 * load falls back to Automatic mode, empty Bluetooth strings and Thermal57 paper when values are
 * missing or unknown, and leaves the Thai text mode null in those cases. save writes every field
 * in one edit.
 */
package com.garnevel.quickreceive.print

import android.content.Context
import androidx.core.content.edit
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode

/** SharedPreferences-backed persistence for the QuickReceive docket printer. */
class DocketPrinterSettingsStore(context: Context) {

    /**
     * Uses the application context, so keeping this store does not hold on to the context that was
     * passed in.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Enum names are parsed with runCatching or firstOrNull, so a stored name that no longer
     * matches an entry yields the default instead of throwing; a paper size outside
     * docketPaperSizes is also reset to Thermal57.
     */
    fun load(): DocketPrinterSelection = DocketPrinterSelection(
        mode = preferences.getString(KEY_MODE, null)
            ?.let { runCatching { DocketPrinterMode.valueOf(it) }.getOrNull() }
            ?: DocketPrinterMode.Automatic,
        bluetoothAddress = preferences.getString(KEY_BLUETOOTH_ADDRESS, "") ?: "",
        bluetoothName = preferences.getString(KEY_BLUETOOTH_NAME, "") ?: "",
        paperSize = preferences.getString(KEY_PAPER_SIZE, null)
            ?.let { runCatching { PaperSize.valueOf(it) }.getOrNull() }
            ?.takeIf { it in docketPaperSizes }
            ?: PaperSize.Thermal57,
        thaiTextMode = preferences.getString(KEY_THAI_TEXT_MODE, null)
            ?.let { name -> ThaiTextMode.entries.firstOrNull { it.name == name } },
    )

    fun save(selection: DocketPrinterSelection) {
        preferences.edit {
            putString(KEY_MODE, selection.mode.name)
            putString(KEY_BLUETOOTH_ADDRESS, selection.bluetoothAddress)
            putString(KEY_BLUETOOTH_NAME, selection.bluetoothName)
            putString(KEY_PAPER_SIZE, selection.paperSize.name)
            // No Thai text mode chosen: drop any previously stored value.
            val thai = selection.thaiTextMode
            if (thai == null) remove(KEY_THAI_TEXT_MODE) else putString(KEY_THAI_TEXT_MODE, thai.name)
        }
    }

    private companion object {
        const val PREFS = "quickreceive_printer"
        const val KEY_MODE = "mode"
        const val KEY_BLUETOOTH_ADDRESS = "bluetooth_address"
        const val KEY_BLUETOOTH_NAME = "bluetooth_name"
        const val KEY_PAPER_SIZE = "paper_size"
        const val KEY_THAI_TEXT_MODE = "thai_text_mode"
    }
}
