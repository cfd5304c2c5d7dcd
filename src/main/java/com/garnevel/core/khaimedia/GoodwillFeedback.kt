/*
 * Maps goodwill refusal codes sent by the server to string resources and draws the staff PIN input
 * used for counter goodwill. goodwillRefusalResource returns null for a null or unlisted code, so
 * callers need their own fallback text.
 */
package com.garnevel.core.khaimedia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

// Counter goodwill: wire refusal code -> string resource mapping, and the staff-PIN field.

fun goodwillRefusalResource(code: String?): Int? = when (code) {
    "InvalidGoodwillAmount" -> R.string.km_goodwill_invalid_amount
    "GoodwillPinRateLimited" -> R.string.km_goodwill_pin_wait
    "GoodwillExceedsPaidAmount" -> R.string.km_goodwill_exceeds_paid
    "GoodwillPermissionRequired" -> R.string.km_goodwill_permission
    "GoodwillAlreadyGranted" -> R.string.km_goodwill_already_granted
    else -> null
}

// 6-digit staff PIN, ASCII digits only.
@Composable
fun GoodwillStaffPin(pin: String, onChange: (String) -> Unit, enabled: Boolean) {
    // Input is cleaned before it reaches onChange: only ASCII digits are kept and the result is
    // cut to six characters, so typing "12a34567" reports "123456". The field masks the value and
    // asks for a numeric password keyboard.
    OutlinedTextField(
        value = pin,
        onValueChange = { onChange(it.filter { c -> c in '0'..'9' }.take(6)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(stringResource(R.string.km_staff_pin)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}

const val GOODWILL_PERMISSION_REQUIRED = "GoodwillPermissionRequired"
