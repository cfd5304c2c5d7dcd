/*
 * Persists one device's printer choice and its synced receipt designs in a private
 * SharedPreferences file named by the caller; the companion names separate files for Retail Lite
 * and Retail Pro. load rebuilds a PrinterSelection from the stored keys and falls back to a
 * default for each value that is missing or unreadable. save writes every field back and removes
 * the keys of null optional fields, so a later load returns null for them again. Designs are kept
 * as a set of JSON strings, and load decodes them, dropping any that fail to decode.
 */
package com.garnevel.core.posui.printing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.ThaiCodePage
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.wire.JsonCodec
import java.util.Locale
import java.util.UUID

/**
 * The device's persistent printer preferences, backed by [SharedPreferences] under [prefsName], together with the
 * synced receipt designs.
 */
class PrinterSettingsStore(context: Context, prefsName: String) {
    private val preferences: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Mode falls back to Automatic when it is absent or is not an enum name. A stored column count
     * of 0 or less, including the absent default 0, reads back as null. A missing code page is
     * read as 26 and then sanitized.
     */
    fun load(): PrinterSelection = PrinterSelection(
        mode = preferences.getString(KEY_MODE, null)
            ?.let { runCatching { PrinterMode.valueOf(it) }.getOrNull() }
            ?: PrinterMode.Automatic,
        bluetoothAddress = preferences.getString(KEY_BLUETOOTH_ADDRESS, "") ?: "",
        networkAddress = preferences.getString(KEY_NETWORK_ADDRESS, "") ?: "",
        paperSize = preferences.getString(KEY_PAPER_SIZE, null)?.let { runCatching { PaperSize.valueOf(it) }.getOrNull() },
        receiptColumns = if (preferences.getInt(KEY_RECEIPT_COLUMNS, 0) > 0) preferences.getInt(KEY_RECEIPT_COLUMNS, 0) else null,
        // `fromString` throws on a malformed value; treat that as "no design chosen" (the Standard fallback).
        receiptDesignId = preferences.getString(KEY_RECEIPT_DESIGN_ID, null)?.let { runCatching { UUID.fromString(it) }.getOrNull() },
        // Sanitise on load so an out-of-list code page falls back to a valid value (save applies the same guard).
        thaiCodePage = ThaiCodePage.sanitize(preferences.getInt(KEY_THAI_CODE_PAGE, 26)),
        thaiTextMode = ThaiTextMode.parse(preferences.getString(KEY_THAI_TEXT_MODE, null)),
        thaiTextModeChosen = preferences.getBoolean(KEY_THAI_TEXT_MODE_CHOSEN, false),
    )

    fun save(selection: PrinterSelection) {
        preferences.edit {
            putString(KEY_MODE, selection.mode.name)
            putString(KEY_BLUETOOTH_ADDRESS, selection.bluetoothAddress)
            putString(KEY_NETWORK_ADDRESS, selection.networkAddress)
            // The key is removed rather than written, so load returns null and
            // resolveReceiptDesign falls back to the design's size or the device's default size.
            if (selection.paperSize == null) {
                remove(KEY_PAPER_SIZE)
            } else {
                putString(KEY_PAPER_SIZE, selection.paperSize.name)
            }
            if (selection.receiptColumns == null) {
                remove(KEY_RECEIPT_COLUMNS)
            } else {
                // A value of 0 or below would be read back as null by load, so only positive
                // column counts round-trip.
                putInt(KEY_RECEIPT_COLUMNS, selection.receiptColumns)
            }
            // A null id removes the key, so load yields no explicit design: the sole synced
            // design, else Standard. The Standard sentinel UUID is stored as text and parses back
            // to the same id.
            if (selection.receiptDesignId == null) remove(KEY_RECEIPT_DESIGN_ID) else putString(KEY_RECEIPT_DESIGN_ID, selection.receiptDesignId.toString())
            putInt(KEY_THAI_CODE_PAGE, ThaiCodePage.sanitize(selection.thaiCodePage))
            putString(KEY_THAI_TEXT_MODE, selection.thaiTextMode.name)
            putBoolean(KEY_THAI_TEXT_MODE_CHOSEN, selection.thaiTextModeChosen)
        }
    }

    /** The stored `ReceiptDesign` catalogue, skipping unreadable and discontinued designs, sorted by name. */
    fun loadReceiptDesigns(): List<ReceiptDesign> = preferences.getStringSet(KEY_RECEIPT_DESIGNS, emptySet())
            .orEmpty()
            .mapNotNull { runCatching { JsonCodec.decodeReceiptDesign(it) }.getOrNull() }
            .filterNot { it.isDiscontinued }
            .sortedBy { it.name.lowercase(Locale.ROOT) }

    /**
     * This replaces the whole catalogue. Duplicate strings collapse in the set and order is not
     * kept, which is why loadReceiptDesigns sorts by name.
     */
    fun saveReceiptDesigns(json: Collection<String>) {
        preferences.edit { putStringSet(KEY_RECEIPT_DESIGNS, json.toSet()) }
    }

    companion object {
        /** Separate preference files for Retail Lite and Retail Pro printer settings. */
        const val PREFS_LITE = "lite_printer"
        const val PREFS_RETAIL = "retail_printer"

        /**
         * load and save must use the same keys, so renaming one leaves the previously saved value
         * unread.
         */
        private const val KEY_MODE = "mode"
        private const val KEY_BLUETOOTH_ADDRESS = "bluetooth_address"
        private const val KEY_NETWORK_ADDRESS = "network_address"
        private const val KEY_PAPER_SIZE = "paper_size"
        private const val KEY_RECEIPT_COLUMNS = "receipt_columns"
        private const val KEY_RECEIPT_DESIGN_ID = "receipt_design_id"
        private const val KEY_RECEIPT_DESIGNS = "receipt_designs"
        private const val KEY_THAI_CODE_PAGE = "thai_code_page"
        private const val KEY_THAI_TEXT_MODE = "thai_text_mode"
        private const val KEY_THAI_TEXT_MODE_CHOSEN = "thai_text_mode_chosen"
    }
}
