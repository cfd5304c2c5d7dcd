package com.garnevel.count.ui.count

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.count.R
import com.garnevel.count.domain.ConflictResolution
import com.garnevel.count.ui.automationId
import com.garnevel.count.ui.held.formatShortDay
import java.math.BigDecimal

/**
 * Red used for the Abandon option's accent, border, radio and figure, and for the confirm button's
 * fill when Abandon is the current choice.
 */
internal val DangerInk = Color(0xFFB42318)
/**
 * Pale background that fills the Abandon option only while it is selected.
 */
private val DangerGround = Color(0xFFFDF0EE)
/**
 * One corner shape shared by the option cards and both action buttons; option cards clip to it
 * too, so their ripple follows the rounded edge.
 */
private val OPTION_SHAPE = RoundedCornerShape(12.dp)

/**
 * Renders an amount without trailing zeros or exponent notation, e.g. 2.500 becomes "2.5" and 100
 * (which stripTrailingZeros turns into 1E+2) still prints as "100".
 */
private fun BigDecimal.plain(): String = stripTrailingZeros().toPlainString()

/**
 * Bottom sheet asking how a count that overlaps an earlier count of the same product should be resolved:
 * add to it, override it, or abandon this one.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun OverlapSheet(
    prompt: OverlapPrompt,
    vm: CountViewModel,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Formatted once because it appears both in the body text and in the Abandon option's detail
    // line.
    val earlierDay = formatShortDay(prompt.earlier.latestDay)

    // Swiping the sheet away or tapping outside calls the same dismissOverlap as the "Not now"
    // button, so both exits behave alike.
    ModalBottomSheet(onDismissRequest = { vm.dismissOverlap() }, sheetState = sheetState) {
        // Scroll keeps every option and both buttons reachable on short screens; the semantics
        // flag exposes test tags set beneath it as resource ids for UI automation.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics { testTagsAsResourceId = true }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp)
                    .navigationBarsPadding()
                    .automationId("overlapSheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.overlap_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // The product's code stands in when its name is blank; the earlier total, its day
                // and this count's amount fill the remaining arguments in that order.
                Text(
                    stringResource(
                        R.string.overlap_body,
                        prompt.product.name.ifBlank { prompt.product.code },
                        prompt.earlier.total.plain(),
                        earlierDay,
                        prompt.mine.plain(),
                    ),
                    modifier = Modifier.automationId("overlapBody"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Text(
                stringResource(R.string.overlap_question),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )

            // Each option gets the whole prompt so it can read the current choice and its own
            // figure; none of them keeps local state.
            OverlapOption(
                ConflictResolution.Add,
                stringResource(R.string.overlap_add),
                stringResource(R.string.overlap_add_detail),
                prompt,
                vm,
            )
            OverlapOption(
                ConflictResolution.Override,
                stringResource(R.string.overlap_override),
                stringResource(R.string.overlap_override_detail),
                prompt,
                vm,
            )
            // Only the Abandon detail text takes an argument, the earlier count's day.
            OverlapOption(
                ConflictResolution.Abandon,
                stringResource(R.string.overlap_abandon),
                stringResource(R.string.overlap_abandon_detail, earlierDay),
                prompt,
                vm,
            )

            Text(
                stringResource(R.string.overlap_note),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Both buttons take equal weight, so they split the row in half.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = { vm.dismissOverlap() },
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp).automationId("overlapNotNow"),
                    shape = OPTION_SHAPE,
                ) { Text(stringResource(R.string.action_not_now)) }

                // The confirm button turns red only when Abandon is chosen, warning that this
                // count will be dropped.
                val danger = prompt.choice == ConflictResolution.Abandon
                // confirmOverlap takes no argument, so what it applies is the choice already sent
                // to the view model through chooseOverlap.
                Button(
                    onClick = { vm.confirmOverlap() },
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp).automationId("overlapConfirm"),
                    shape = OPTION_SHAPE,
                    colors =
                        if (danger) {
                            ButtonDefaults.buttonColors(containerColor = DangerInk, contentColor = Color.White)
                        } else {
                            ButtonDefaults.buttonColors()
                        },
                ) {
                    // Because the when is used as a value without an else branch, it must cover
                    // every ConflictResolution value. Add and Override label the button with this
                    // count's amount, while Abandon shows the earlier total, the figure that
                    // remains.
                    Text(
                        when (prompt.choice) {
                            ConflictResolution.Add -> stringResource(R.string.overlap_confirm_add, prompt.mine.plain())
                            ConflictResolution.Override ->
                                stringResource(
                                    R.string.overlap_confirm_override, prompt.mine.plain(),
                                )
                            ConflictResolution.Abandon ->
                                stringResource(
                                    R.string.overlap_confirm_abandon, prompt.earlier.total.plain(),
                                )
                        },
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * One selectable card per resolution; the highlight comes only from prompt.choice, so a tap shows
 * up only once the view model publishes a prompt with the new choice.
 */
@Composable
private fun OverlapOption(
    value: ConflictResolution,
    title: String,
    detail: String,
    prompt: OverlapPrompt,
    vm: CountViewModel,
) {
    val selected = prompt.choice == value
    // Abandon is styled red whether or not it is selected.
    val danger = value == ConflictResolution.Abandon
    val accent = if (danger) DangerInk else MaterialTheme.colorScheme.primary

    // The whole card is the click target with radio-button semantics; the RadioButton below has a
    // null onClick, so it only shows state and does not take its own clicks.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(OPTION_SHAPE)
                .selectable(selected = selected, role = Role.RadioButton, onClick = { vm.chooseOverlap(value) })
                .automationId("overlap${value.name}"),
        shape = OPTION_SHAPE,
        color =
            when {
                // Unselected cards are plain surface; a selected Abandon card gets the danger
                // ground, and any other selected card a translucent primary container.
                !selected -> MaterialTheme.colorScheme.surface
                danger -> DangerGround
                else -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f)
            },
        border =
            if (selected) {
                // A selected card gets a thicker 2 dp border in its accent colour, against the 1
                // dp neutral outline of the others.
                BorderStroke(2.dp, accent)
            } else {
                BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            },
    ) {
        Row(
            modifier = Modifier.heightIn(min = 60.dp).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null onClick keeps the radio out of the click and semantics handling, leaving the
            // card's selectable modifier as the single control.
            RadioButton(
                selected = selected,
                onClick = null,
                colors = RadioButtonDefaults.colors(selectedColor = accent),
            )
            // Weight lets the title and detail take the leftover width, pushing the figure to the
            // right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The number each option shows comes from prompt.figureFor for that resolution.
            // Abandon's figure is always red; the others turn primary when selected.
            Text(
                prompt.figureFor(value).plain(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (danger) DangerInk else if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
