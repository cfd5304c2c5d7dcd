package com.garnevel.feature.waiter.printing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode

/**
 * Device-local bill settings: paper width and the Thai-text rendering
 * override, kept in SharedPreferences.
 */
class WaiterPrinterSettings(context: Context) {

    /**
     * applicationContext keeps any Activity passed in from being retained.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The saved paper size, or the default when none is saved or it is unsupported. */
    fun paperSize(): PaperSize {
        val raw = prefs.getString(KEY_PAPER_SIZE, null) ?: return DEFAULT_PAPER_SIZE
        // valueOf throws on an unknown name; runCatching turns that into null, so stale values
        // fall back to Thermal57.
        val parsed = runCatching { PaperSize.valueOf(raw) }.getOrNull()
        // Known sizes outside SUPPORTED also fall back to Thermal57.
        return if (parsed != null && parsed in SUPPORTED) parsed else DEFAULT_PAPER_SIZE
    }

    fun setPaperSize(size: PaperSize) {
        prefs.edit { putString(KEY_PAPER_SIZE, size.name) }
    }

    /**
     * The stored Thai-text rendering mode, or [deviceDefault] when this
     * device has no saved preference.
     */
    fun thaiTextMode(deviceDefault: ThaiTextMode): ThaiTextMode {
        val raw = prefs.getString(KEY_THAI_TEXT_MODE, null) ?: return deviceDefault
        // Unknown stored names fall back to deviceDefault instead of throwing.
        return ThaiTextMode.entries.firstOrNull { it.name == raw } ?: deviceDefault
    }

    fun setThaiTextMode(mode: ThaiTextMode) {
        prefs.edit { putString(KEY_THAI_TEXT_MODE, mode.name) }
    }

    companion object {
        private const val PREFS = "waiter_printer"
        /**
         * Values are stored as enum names, so renaming an enum constant makes saved values read
         * back as defaults.
         */
        private const val KEY_PAPER_SIZE = "paper_size"
        private const val KEY_THAI_TEXT_MODE = "thai_text_mode"

        val DEFAULT_PAPER_SIZE = PaperSize.Thermal57
        val SUPPORTED = listOf(PaperSize.Thermal57, PaperSize.Thermal80)
    }
}
