/*
 * Shows a blocking dialog where a counter session vendor is linked to an existing consignment
 * supplier or a new one, then accepted or declined through the API client. A keyed effect loads
 * the store's suppliers, puts the suggested one first and preselects it through choose(), which
 * also resets the shop share and settlement cadence to that supplier's values. All dialog state is
 * remembered per sessionId, so a different session starts fresh. Accept and decline run in a
 * composition-bound coroutine and call their callbacks only after a successful response; any
 * failure sets the shared failed flag, which shows Retry and disables Accept.
 * CounterApprovalLayout arranges the sections, and CounterSupplierOption draws each radio-style
 * supplier row.
 */
package com.garnevel.core.stockops

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Static content lambdas used by the counter vendor approval UI.

internal val newSupplierNameLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.counter_accept_new_supplier_name))
}

internal val shopKeepsLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.counter_accept_shop_keeps))
}

/**
 * The percent sign is a literal rather than a string resource.
 */
internal val percentSuffix: @Composable () -> Unit = {
    Text("%")
}

internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.counter_approval_retry))
}

internal val declineButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.counter_accept_decline))
}

internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.counter_accept_confirm))
}

@Composable
@Suppress("LongParameterList")
fun CounterVendorApproval(
  client: StockOpsApiClient,
  storeId: UUID,
  sessionId: UUID,
  vendor: CounterSessionVendor,
  suggestedSupplierId: UUID?,
  onAccepted: () -> Unit,
  onDeclined: () -> Unit
) {
  // Every state holder is keyed on sessionId, so showing the dialog for another session discards
  // the previous selection, inputs and flags.
  val suppliers = remember(sessionId) { mutableStateOf(emptyList<ConsignmentVendorDto>()) }
  val selected = remember(sessionId) { mutableStateOf<UUID?>(null) }
  val newName = remember(sessionId) { mutableStateOf(vendor.name) }
  // Holds the share the shop keeps, not the vendor's share; accept() converts it before sending.
  val share = remember(sessionId) { mutableStateOf("20") }
  val cadence = remember(sessionId) { mutableStateOf("Weekly") }
  val loading = remember(sessionId) { mutableStateOf(true) }
  val busy = remember(sessionId) { mutableStateOf(false) }
  val failed = remember(sessionId) { mutableStateOf(false) }
  // A counter whose only job is to restart the loading effect; Retry increments it.
  val reload = remember(sessionId) { mutableStateOf(0) }
  // Coroutines launched here are cancelled when the dialog leaves composition.
  val scope = rememberCoroutineScope()
  // Null means the new-supplier option; passing a supplier copies its terms into the editable
  // fields.
  fun choose(option: ConsignmentVendorDto?) {
    selected.value = option?.supplierId
    // Converts the vendor's share to the shop's share, e.g. a vendorSharePercent of 72.5 gives
    // "27.5"; toPlainString avoids exponent notation, and a null option or null percent falls back
    // to 20.
    share.value = option?.vendorSharePercent?.let {
      BigDecimal("100").subtract(it).toPlainString()
    } ?: "20"
    // Only the three cadences offered as chips are kept, so an unknown or null value becomes
    // Weekly and a chip is always highlighted.
    cadence.value = option?.settlementCadence?.takeIf {
      it in setOf("Daily", "Weekly", "Monthly")
    } ?: "Weekly"
  }
  // Runs once per session and again each time reload changes; a restart cancels the previous run.
  LaunchedEffect(sessionId, reload.value) {
    // Resetting failed here means a successful retry clears the error and re-enables Accept.
    loading.value = true
    failed.value = false
    try {
      val payload = client.getConsignmentVendors(storeId)
      // An unsuccessful payload throws IllegalStateException, which the generic catch below turns
      // into the failed state.
      check(payload.success)
      // Suggested supplier is listed first.
      suppliers.value = payload.vendors.sortedByDescending {
        // Descending on a Boolean puts true (the match) before false; the sort is stable, so the
        // remaining suppliers keep their server order.
        it.supplierId == suggestedSupplierId
      }
      val match = suppliers.value.firstOrNull {
        it.supplierId == suggestedSupplierId
      }
      // With no match, choose(null) selects the new-supplier option with the default 20 and
      // Weekly.
      choose(match)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so a restarted or disposed effect is not reported as a load
      // failure.
      throw e
    } catch (e: Exception) {
      failed.value = true
    } finally {
      // Runs on success, failure and cancellation, so the controls never stay locked in the
      // loading state.
      loading.value = false
    }
  }
  // Parsed on every recomposition; a comma is accepted as the decimal separator, so "12,5" gives
  // 12.5, while blank or non-numeric text gives null and disables Accept.
  val percentValue = share.value.trim().replace(',', '.').toBigDecimalOrNull()
  // The empty dismiss handler ignores back presses and outside taps, so the dialog stays until the
  // caller stops showing it.
  Dialog(
    onDismissRequest = {},
    properties = DialogProperties(usePlatformDefaultWidth = false)
  ) {
    // Width is 94% of the window up to 960dp, height is capped at 760dp, and imePadding keeps the
    // fields above the on-screen keyboard.
    Surface(
      modifier = Modifier.widthIn(max = 960.dp).fillMaxWidth(0.94f)
        .heightIn(max = 760.dp).imePadding(),
      shape = MaterialTheme.shapes.extraLarge
    ) {
      CounterApprovalLayout(
        title = stringResource(R.string.counter_accept_title),
        details = {
          Text(vendor.name, style = MaterialTheme.typography.titleLarge)
          listOf(vendor.ownerName, vendor.phone).filter { it.isNotBlank() }.forEach {
            Text(it)
          }
          HorizontalDivider()
          if (vendor.regNo.isNotBlank()) {
            Text(stringResource(R.string.counter_accept_reg_no, vendor.regNo))
          }
          if (vendor.tin.isNotBlank()) {
            Text(stringResource(R.string.counter_accept_tin, vendor.tin))
          }
          Text(stringResource(R.string.counter_accept_products, vendor.productCount))
          vendor.complianceWarnings.forEach {
            // Each compliance warning gets its own line in a fixed warning color; the text below
            // notes that warnings never block acceptance.
            Text(it, color = Color(0xFF925700))
          }
          Text(
            stringResource(R.string.counter_accept_warning_never_blocks),
            style = MaterialTheme.typography.bodySmall
          )
        },
        account = {
          Text(
            stringResource(R.string.counter_accept_supplier),
            style = MaterialTheme.typography.titleMedium
          )
          suppliers.value.forEach { option ->
            CounterSupplierOption(
              label = option.name,
              selected = selected.value == option.supplierId,
              enabled = !busy.value && !loading.value,
              onClick = { choose(option) }
            )
          }
          CounterSupplierOption(
            label = stringResource(R.string.counter_accept_new_supplier),
            selected = selected.value == null,
            enabled = !busy.value && !loading.value,
            onClick = { choose(null) }
          )
          if (selected.value == null) {
            // The name field appears only while the new-supplier option is selected; it starts as
            // the vendor's own name.
            OutlinedTextField(
              newName.value,
              { newName.value = it },
              Modifier.fillMaxWidth(),
              enabled = !busy.value,
              label = { Text(stringResource(R.string.counter_accept_new_supplier_name)) },
              singleLine = true
            )
          }
          OutlinedTextField(
            share.value,
            { share.value = it },
            Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text(stringResource(R.string.counter_accept_share)) },
            suffix = { Text("%") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
          )
          Text(stringResource(R.string.counter_accept_cadence))
          FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The stored values match the set accepted in choose(), while labels come from
            // localized resources.
            listOf(
              "Daily" to R.string.counter_accept_cadence_daily,
              "Weekly" to R.string.counter_accept_cadence_weekly,
              "Monthly" to R.string.counter_accept_cadence_monthly
            ).forEach { (value, label) ->
              FilterChip(
                selected = cadence.value == value,
                onClick = { cadence.value = value },
                label = { Text(stringResource(label)) },
                modifier = Modifier.heightIn(min = 40.dp),
                enabled = !busy.value,
                colors = FilterChipDefaults.filterChipColors(
                  selectedContainerColor = MaterialTheme.colorScheme.primary,
                  selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                )
              )
            }
          }
          if (failed.value) {
            // Retry appears after a load or submit failure and reloads the supplier list; the
            // reload runs choose() again, so share and cadence return to the selected supplier's
            // values.
            TextButton(
              onClick = { reload.value++ },
              enabled = !busy.value
            ) { Text(stringResource(R.string.counter_accept_retry)) }
          }
        },
        footer = {
          fun decline() {
            // Setting busy disables the fields and buttons until the request finishes.
            busy.value = true
            scope.launch {
              runCatching {
                // runCatching catches network and server errors so they only set failed instead of
                // crashing the scope.
                client.completeCounterVendorInvite(
                  sessionId,
                  CounterVendorInviteCompleteRequest("declined")
                )
              }
                .mapCatching { payload ->
                  if (!payload.success) error("Could not close this invite.")
                  // Reached only when the response succeeded; an exception thrown by the callback
                  // is also caught by mapCatching and reported as a failure.
                  onDeclined()
                }
                .onFailure { if (it is CancellationException) throw it; failed.value = true }
              // Cleared after both success and failure, so the controls become usable again.
              busy.value = false
            }
          }
          fun accept() {
            busy.value = true
            scope.launch {
              runCatching {
                // percentValue is the value read at the last composition, and the Accept button's
                // enabled check keeps it between 0 and 100 when tapped.
                client.completeCounterVendorInvite(
                  sessionId,
                  CounterVendorInviteCompleteRequest(
                    status = "accepted",
                    // The field holds what the shop keeps (see choose()); the vendor's share is the
                    // rest.
                    vendorSharePercent = percentValue?.let { BigDecimal("100").subtract(it) },
                    newSupplierName = if (selected.value == null) newName.value else null,
                    selectedSupplierId = selected.value,
                    settlementCadence = cadence.value
                  )
                )
              }
                .mapCatching { payload ->
                  if (!payload.success) error("Could not accept this vendor.")
                  // Runs only after a successful response; an unsuccessful payload becomes an
                  // error and sets failed instead.
                  onAccepted()
                }
                .onFailure { if (it is CancellationException) throw it; failed.value = true }
              busy.value = false
            }
          }
          TextButton(onClick = ::decline, enabled = !busy.value) {
            // Decline stays enabled after failures, while Accept also needs a loaded list, no
            // failure, an existing supplier or a non-blank new name, and a share from 0 to 100
            // inclusive.
            Text(stringResource(R.string.counter_accept_dismiss))
          }
          Button(
            onClick = ::accept,
            modifier = Modifier.automationId("counterAcceptVendor"),
            enabled = !loading.value &&
              !busy.value &&
              !failed.value &&
              (selected.value != null || newName.value.isNotBlank()) &&
              percentValue != null &&
              percentValue >= BigDecimal.ZERO &&
              percentValue <= BigDecimal("100")
          ) { Text(stringResource(R.string.counter_accept_accept)) }
        }
      )
    }
  }
}

/**
 * The whole row is one selectable surface with the radio-button role, so a tap anywhere on it
 * selects the supplier and accessibility services read it as a radio option.
 */
@Composable
fun CounterSupplierOption(
  label: String,
  selected: Boolean,
  enabled: Boolean,
  onClick: () -> Unit
) {
  val shape = MaterialTheme.shapes.medium
  val container = if (selected) {
    // A selected row gets an 8% primary tint and a primary border; unselected rows use the surface
    // color with an outline-variant border.
    MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
  } else {
    MaterialTheme.colorScheme.surface
  }
  Surface(
    modifier = Modifier.fillMaxWidth().selectable(
      selected = selected,
      enabled = enabled,
      role = Role.RadioButton,
      onClick = onClick
    ),
    shape = shape,
    color = container,
    border = BorderStroke(
      1.dp,
      if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    )
  ) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
      // The radio button has no click handler of its own, so clicks and semantics are handled by
      // the enclosing selectable surface.
      RadioButton(selected, onClick = null, enabled = enabled)
      Text(label, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
  }
}

/**
 * The counter approval dialog's frame: the [title] on top, the vendor [details] beside the
 * [account] choices (stacked on narrow screens), and the [footer] buttons at the end.
 */
@Composable
fun CounterApprovalLayout(
  title: String,
  details: @Composable ColumnScope.() -> Unit,
  account: @Composable ColumnScope.() -> Unit,
  footer: @Composable RowScope.() -> Unit
) {
  Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
    Text(title, style = MaterialTheme.typography.headlineSmall)
    // A non-filling weight lets the content area shrink to fit the capped dialog height, so the
    // footer buttons stay on screen.
    BoxWithConstraints(Modifier.weight(1f, fill = false)) {
      // From 640dp upward the two sections sit side by side with equal widths, each scrolling on
      // its own; narrower screens get one scrolling column with details above the account choices.
      if (maxWidth >= 640.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
          Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = details
          )
          Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = account
          )
        }
      } else {
        Column(
          Modifier.verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          details()
          account()
        }
      }
    }
    // The footer buttons are right-aligned with 8dp gaps.
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      verticalAlignment = Alignment.CenterVertically,
      content = footer
    )
  }
}
