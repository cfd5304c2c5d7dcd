/*
 * Renders the shared choice groups step by delegating to SharedChoicesFlow. It feeds the flow the
 * UI state's groups, dishes, start and error text. Saves, removals, exit, key creation and error
 * dismissal are routed to the view model.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.litechoices.SharedChoicesFlow
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel

/* ============================================================================
 * Shared choice groups step: edits the sign-up's shared choice groups.
 * ========================================================================== */
@Composable
internal fun SharedChoicesStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // done() runs right after each save or remove call returns. drinks is true only for the Coffee
    // kind, and the header shows a StageBar only when stagesOf returns stages for the current
    // step.
    SharedChoicesFlow(
        groups = s.sharedGroups,
        dishes = s.choiceDishes,
        drinks = vm.kind == LiteKind.Coffee,
        onSave = { group, done -> vm.saveSharedGroup(group); done() },
        onRemove = { group, done -> vm.removeSharedGroup(group.key); done() },
        onExit = vm::closeShared,
        newKey = vm::newSharedKey,
        start = s.sharedStart,
        errorText = errorText,
        onErrorShown = vm::dismissError,
        listHeader = { stagesOf(s.step)?.let { stages -> StageBar(stages, Modifier.padding(top = 2.dp)) } },
    )
}
