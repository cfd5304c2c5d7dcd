package com.garnevel.shelf.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.garnevel.shelf.domain.TaskView

// Adaptación del bloque capturado que Compose solicita para un item de LazyList.
@OptIn(ComposeCompilerApi::class)
class TodayScreenItemContent(
    private val items: List<Any?>,
    private val state: ShelfUiState,
    private val vm: ShelfViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Marcas de cambio de los parámetros, como las genera el compilador de Compose.
        var dirty = changed
        // Mask 6 holds the scope state: 4 means it changed and 2 means it is the same.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Mask 0x30 holds the index state: 32 means it changed and 16 means it is the same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The value 146 is the pattern where nothing changed; any other pattern runs the body.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException unless every list entry is a TaskView.
            val view = items[index] as TaskView
            composer.startReplaceGroup(-1532041164)
            sourceInformation(composer, "CN(view)*92@4184L33,92@4153L65:TodayScreen.kt#jo0fp7")
            sourceInformationMarkerStart(composer, 1890242927, "CC(remember):TodayScreen.kt#9igjgp")
            // Rebuilds the click lambda when vm or view changes, so a click never opens a stale
            // task.
            val invalid = composer.changedInstance(vm) or composer.changedInstance(view)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on the first composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = { vm.openTask(view.task.taskId) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            TaskCard(view, state, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing has changed, so the previous output for this item is kept.
        composer.skipToGroupEnd()
    }
}
