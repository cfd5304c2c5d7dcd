package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.DeliveryFeeMode
import com.garnevel.core.model.DeliveryOrderDraft

// Fee card: switches the fee mode, edits a custom fee amount and picks the reason.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeeCard(
    draft: DeliveryOrderDraft,
    reasonChoices: List<String>,
    onChange: (DeliveryOrderDraft) -> Unit,
) {
    Card {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("PHÍ SHIP MẶC ĐỊNH")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each mode button toggles between its own mode and Auto, so pressing the active
                // one returns to Auto. Pressing "Ghi đè" while Free is active switches straight to
                // Changed.
                AppButton(
                    label = "Ghi đè",
                    onClick = { onChange(draft.copy(feeMode = if (draft.feeMode == DeliveryFeeMode.Changed) DeliveryFeeMode.Auto else DeliveryFeeMode.Changed)) },
                    tone = if (draft.feeMode == DeliveryFeeMode.Changed) ButtonTone.Primary else ButtonTone.Ghost,
                )
                AppButton(
                    label = "Miễn phí",
                    onClick = { onChange(draft.copy(feeMode = if (draft.feeMode == DeliveryFeeMode.Free) DeliveryFeeMode.Auto else DeliveryFeeMode.Free)) },
                    tone = if (draft.feeMode == DeliveryFeeMode.Free) ButtonTone.Primary else ButtonTone.Ghost,
                )
            }
            // Auto and Free show no fee or reason inputs, but feeAmount and reason stay in the
            // draft unchanged.
            when (draft.feeMode) {
                DeliveryFeeMode.Changed -> {
                    // Only digits, '.' and ',' survive, then the result is cut to 8 characters.
                    // For example, "25.000đ" becomes "25.000". The text is not parsed here.
                    AppTextField(
                        value = draft.feeAmount,
                        onValueChange = { onChange(draft.copy(feeAmount = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(8))) },
                        label = "Phí tùy chỉnh",
                        placeholder = "25000",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // This state lives inside the Changed branch, so it is dropped when the mode
                    // leaves Changed and starts false again on return. The draft's reason is kept.
                    var showReasonInput by remember { mutableStateOf(false) }
                    val otherLabel = "Khác..."
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        reasonChoices.forEachIndexed { index, reason ->
                            val selected = !showReasonInput && draft.reason == reason
                            ChoiceChip(
                                reason,
                                null,
                                null,
                                selected,
                                DeliveryIds.reason(index),
                                Modifier.height(40.dp),
                                remember(onChange, draft, reason) {
                                    {
                                        // The preset replaces any typed reason and closes the
                                        // input.
                                        showReasonInput = false
                                        onChange(draft.copy(reason = reason))
                                    }
                                },
                            )
                        }
                        // The "other" chip clears the reason and opens the free-text input.
                        ChoiceChip(
                            otherLabel,
                            null,
                            null,
                            showReasonInput,
                            DeliveryIds.reason(reasonChoices.size),
                            Modifier.height(40.dp),
                            remember(onChange, draft) {
                                {
                                    showReasonInput = true
                                    onChange(draft.copy(reason = ""))
                                }
                            },
                        )
                    }
                    // Typed reasons are cut to 80 characters.
                    if (showReasonInput) {
                        AppTextField(
                            value = draft.reason,
                            onValueChange = { onChange(draft.copy(reason = it.take(80))) },
                            label = "Lý do không tính phí",
                        )
                    }
                }
                else -> {}
            }
        }
    }
}
