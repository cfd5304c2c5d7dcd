package com.garnevel.core.posui.till
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalMoneyColor
import com.garnevel.core.designsystem.components.LocalMoneyFontFamily
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/**
 * Blind Cash Counting gate: when [enabled], expected cash stays hidden until the clerk
 * takes a first count ([revealed]). Pure view-state.
 *
 * With `enabled=false`, [hidden] is false from the start and no reveal is needed.
 */
data class BlindCount(val enabled: Boolean = true, val revealed: Boolean = false) {
    /** True while the expected value must stay concealed. */
    val hidden: Boolean get() = enabled && !revealed
    /** True once the count has been revealed while blind counting is enabled. */
    val locked: Boolean get() = enabled && revealed

    /** Take/commit the first count and reveal expected. No-op when blind counting is off. */
    fun reveal(counted: Boolean): BlindCount =
        if (enabled && counted) copy(revealed = true) else this

    /** Re-hide for a fresh count. */
    fun reset(): BlindCount = copy(revealed = false)

    /** [value], or null while hidden — never pass the expected figure to UI unless revealed. */
    fun <T> visible(value: T): T? = if (hidden) null else value

    /**
     * Changing these values breaks any lookup that still uses the old literal.
     */
    companion object {
        const val NOTE_TAG = "tillBlindCountNote"
        const val CHECK_COUNT_TAG = "btnCloseCheckCount"
        const val RECOUNT_TAG = "btnCloseRecount"
    }
}

/**
 * The notice that a till or cash-on-hand count is blind: the expected figure
 * is deliberately withheld while the counter counts.
 */
@Composable
fun BlindCountNote(modifier: Modifier = Modifier) {
    // This card shows no figures at all. It only tells the counter that the expected amount is
    // hidden.
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth().automationId("tillBlindCountNote"),
        shape = MaterialTheme.shapes.medium,
        color = colors.secondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.till_blind_label),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = colors.onSecondaryContainer,
            )
            Text(
                stringResource(R.string.till_blind_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = colors.onSecondaryContainer,
            )
            Text(
                stringResource(R.string.till_blind_body),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSecondaryContainer,
            )
        }
    }
}

/**
 * Signed money text for a till figure, prefixed with the given currency symbol.
 * A null amount reads as a placeholder dash, never zero.
 */
fun formatTillMoney(value: BigDecimal?, currencySymbol: String): String =
    if (value == null) "-" else {
        // The sign is taken before rounding and printed ahead of the symbol, so -1234.5 with "$"
        // reads "-$1,234.50" and -0.001 reads "-$0.00". Grouping and decimal marks follow the
        // default locale.
        val sign = if (value.signum() < 0) "-" else ""
        "$sign$currencySymbol${"%,.2f".format(value.abs())}"
    }

/**
 * Reveals a till count's verdict: what the counter entered, the expected cash
 * the till should hold, and the over/short between them. A figure that is
 * `null` shows as a placeholder.
 */
@Composable
fun TillReconciliationCard(
    counted: BigDecimal?,
    expected: BigDecimal?,
    shortOver: BigDecimal?,
    currencySymbol: String,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth().automationId("expectedCashSummary"),
        shape = MaterialTheme.shapes.medium,
        color = colors.secondaryContainer,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ReconciliationRow(
                label = stringResource(R.string.till_blind_counted),
                value = formatTillMoney(counted, currencySymbol),
                color = colors.onSecondaryContainer,
            )
            // The expectedCashAmount tag is attached only when there is a real figure, so the
            // placeholder dash never carries it.
            ReconciliationRow(
                label = stringResource(R.string.till_blind_expected),
                value = formatTillMoney(expected, currencySymbol),
                color = colors.onSecondaryContainer,
                valueModifier = if (expected != null) Modifier.automationId("expectedCashAmount") else Modifier,
            )
            // Only a negative difference (short) turns the error color. Zero and over keep the
            // normal text color. This row uses the same tillShortOver tag as BlindCountResult, so
            // one lookup finds the difference on either card.
            ReconciliationRow(
                label = stringResource(R.string.till_blind_difference),
                value = formatTillMoney(shortOver, currencySymbol),
                color = if (shortOver != null && shortOver.signum() < 0) colors.error else colors.onSecondaryContainer,
                bold = true,
                valueModifier = Modifier.automationId("tillShortOver"),
            )
        }
    }
}

/**
 * Shows only the expected figure and the difference, without the counted amount. Null figures show
 * as the dash from formatTillMoney.
 */
@Composable
fun BlindCountResult(
    expected: BigDecimal?,
    shortOver: BigDecimal?,
    currencySymbol: String,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth().automationId("tillBlindCountResult"),
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both columns take weight 1f, so expected and difference split the row width evenly
            // whatever their text lengths.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.till_blind_expected),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onSurfaceVariant,
                )
                // No color is given here, so the text takes the Surface's content color for
                // surfaceVariant, unlike the difference value.
                Text(
                    formatTillMoney(expected, currencySymbol),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.till_blind_difference),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onSurfaceVariant,
                )
                // Red only when short. A null difference shows the dash in the normal surface
                // color.
                Text(
                    formatTillMoney(shortOver, currencySymbol),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (shortOver != null && shortOver.signum() < 0) colors.error else colors.onSurface,
                    modifier = Modifier.automationId("tillShortOver"),
                )
            }
        }
    }
}

@Composable
private fun ReconciliationRow(
    label: String,
    value: String,
    color: Color,
    valueModifier: Modifier = Modifier,
    bold: Boolean = false,
) {
    // SpaceBetween pins the label to the start edge and the value to the end edge, so values line
    // up down the card.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The bold flag only changes the label's weight. The value is always bold.
        Text(label, style = MaterialTheme.typography.titleMedium, color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium)
        Text(
            value,
            style = MaterialTheme.typography.titleLarge,
            // Money values only: the money color applies only when a money
            // font family is provided; otherwise the row's own color is used.
            fontFamily = LocalMoneyFontFamily.current,
            fontWeight = FontWeight.Bold,
            color = if (LocalMoneyFontFamily.current != null) LocalMoneyColor.current else color,
            modifier = valueModifier,
        )
    }
}
