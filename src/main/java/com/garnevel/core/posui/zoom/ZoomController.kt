package com.garnevel.core.posui.zoom

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Display-scale state for the POS.
 *
 * Owns persistence (`display_zoom` in the SharedPreferences named [prefsName]) so no consuming
 * screen has to remember to write it.
 */
class ZoomController(context: Context, prefsName: String) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    // Snap on the way in: a stored value that is not part of the current step set should never
    // leave the UI at a scale no button can step away from.
    private val _scale = MutableStateFlow(
        CounterZoom.snap(prefs.getFloat(KEY_SCALE, CounterZoom.DEFAULT)),
    )
    val scale: StateFlow<Float> = _scale.asStateFlow()

    fun zoomIn() = set(CounterZoom.zoomIn(_scale.value))

    fun zoomOut() = set(CounterZoom.zoomOut(_scale.value))

    fun set(value: Float) {
        val snapped = CounterZoom.snap(value)
        if (snapped == _scale.value) return
        _scale.value = snapped
        prefs.edit().putFloat(KEY_SCALE, snapped).apply()
    }

    private companion object {
        const val KEY_SCALE = "display_zoom"
    }
}
