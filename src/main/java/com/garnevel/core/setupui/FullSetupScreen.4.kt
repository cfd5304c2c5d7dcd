package com.garnevel.core.setupui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.SetupCodeFormat

private val FullTeal = Color(0xFF00977D)
private val FullInk = Color(0xFF10201C)

@Composable
private fun SetupConnectButton(
    state: SetupUiState,
    onClick: () -> Unit,
    stillWaiting: Boolean,
    modifier: Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp).automationId("btnConnect"),
        enabled = !state.busy || state.networkRetryAvailable,
        colors = ButtonDefaults.buttonColors(containerColor = FullTeal),
    ) {
        // Branch order matters: a retry state wins over busy, and busy wins over the waiting and
        // pending states.
        val labelRes = when {
            state.networkRetryAvailable || state.error == "unreachable" -> R.string.fullsetup_retry
            state.busy && stillWaiting -> R.string.fullsetup_still_title
            state.busy -> R.string.fullsetup_checking
            stillWaiting || state.localCompletionPending -> R.string.fullsetup_retry
            else -> R.string.fullsetup_continue
        }
        Text(stringResource(labelRes), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SetupScanButton(
    state: SetupUiState,
    onClick: () -> Unit,
    previous: Pair<String, String>?,
    modifier: Modifier,
) {
    // Unlike the connect button, scanning stays disabled for the whole busy period.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp).automationId("btnScanSetup"),
        enabled = !state.busy,
    ) {
        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(if (previous != null) R.string.fullsetup_scan_another else R.string.fullsetup_scan))
    }
}

@Composable
fun FullSetupCodeCells(
    value: String,
    onChange: (String) -> Unit,
    error: Boolean,
    enabled: Boolean,
    onContinue: () -> Unit,
) {
    // Not keyed on value, so this holds only the first value; later outside changes arrive through
    // the effect below.
    val editState = remember {
        mutableStateOf(TextFieldValue(value, selection = TextRange(value.length)))
    }
    // Resync the edited text when the value changes from outside.
    LaunchedEffect(value) {
        // Comparing the normalized edited text, not the raw text, keeps the user's own formatting
        // and cursor when the new value only normalizes what was typed; a real outside change
        // replaces the text and puts the cursor at the end.
        if (SetupCodeFormat.fieldValue(editState.value.text) != value) {
            editState.value = TextFieldValue(value, selection = TextRange(value.length))
        }
    }
    val formatted = editState.value
    val normalized = SetupCodeFormat.fieldValue(formatted.text)
    val textValue = formatted
    // Short non-link codes hide the field's own text and cursor.
    val compact = !SetupCodeFormat.looksLikeLink(normalized) && normalized.length <= 6
    val textStyle = TextStyle(
        color = if (compact) Color.Transparent else FullInk,
        fontSize = 20.sp,
    )
    // A change of selection alone updates the state without calling onChange; onChange gets the
    // raw text, not the normalized form.
    BasicTextField(
        value = textValue,
        onValueChange = { newValue ->
            val changed = newValue.text != editState.value.text
            editState.value = newValue
            if (changed) onChange(newValue.text)
        },
        modifier = Modifier.fillMaxWidth().automationId("provisionUrl"),
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { onContinue() }),
        decorationBox = { inner ->
            SetupCodeDecorationBox(compact, error, normalized, inner)
        },
        cursorBrush = SolidColor(if (compact) Color.Transparent else FullTeal),
    )
}
