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
    // done() runs as soon as the view-model call returns, with no check that the save or remove
    // took effect, and removal passes only the group's key. The stage bar appears only when
    // stagesOf returns stages for the current step.
    SharedChoicesFlow(
        sharedGroups = s.sharedGroups,
        dishes = s.choiceDishes,
        isCoffee = vm.kind == LiteKind.Coffee,
        onSaveGroup = { group, done -> vm.saveSharedGroup(group); done() },
        onRemoveGroup = { group, done -> vm.removeSharedGroup(group.key); done() },
        onClose = vm::closeShared,
        newKey = vm::newSharedKey,
        initialEditKey = s.sharedStart,
        errorText = errorText,
        onDismissError = vm::dismissError,
        footerExtra = { stagesOf(s.step)?.let { stages -> StageBar(stages, Modifier.padding(top = 2.dp)) } },
    )
}
