/*
 * Keeps this device's alarm settings in SharedPreferences and mirrors them in a StateFlow.
 * Construction decodes every stored string entry through OrderAlarmSettingsCodec. Each update that
 * changes something writes every encoded key, then publishes the new value.
 */
package com.garnevel.core.fnbui

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The persisted [OrderAlarmSettings] for this device, kept in [SharedPreferences].
 */
class OrderAlarmSettingsStore(private val preferences: SharedPreferences) {
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<OrderAlarmSettings> = _settings.asStateFlow()

    val current: OrderAlarmSettings get() = _settings.value

    /** Applies [change] and persists it, but only when something actually
     * changed. */
    fun update(change: (OrderAlarmSettings) -> OrderAlarmSettings) {
        val next = change(_settings.value)
        if (next == _settings.value) return
        val editor = preferences.edit()
        OrderAlarmSettingsCodec.encode(next).forEach { (key, value) -> editor.putString(key, value) }
        // apply() writes to disk asynchronously, so the flow is updated without waiting for the
        // write to finish.
        editor.apply()
        _settings.value = next
    }

    fun resetToDefaults() = update { OrderAlarmSettings() }

    private fun load(): OrderAlarmSettings {
        // Non-string entries are skipped, so the codec treats those keys as absent and falls back
        // to defaults.
        val stored = preferences.all
            .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
            .toMap()
        return OrderAlarmSettingsCodec.decode(stored)
    }

    companion object {
        const val PREFS_NAME = "order_alarm"
    }
}
