/*
 * Draws the walk-in and booking form from AppointmentFormViewModel state and sends each choice
 * back to it; the view model owns all values and checks, and the screen only renders them. The
 * mode chooses the layout: WalkIn adds an "anyone free" provider chip and hides day and time,
 * while Book shows day chips and the free slots. Validation errors, availability conflicts and the
 * nobody-free flag are turned into text, merged and deduplicated above the submit button, whose
 * enabled state comes straight from canSubmit. An effect keyed on done calls onDone once the view
 * model sets it.
 */
package com.garnevel.service.lite.ui.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.posui.automationId
import com.garnevel.feature.service.AppointmentValidationError
import com.garnevel.feature.service.AvailabilityConflict
import com.garnevel.service.lite.R
import com.garnevel.service.lite.ui.shell.ThumbButton
import com.garnevel.service.lite.ui.shell.hhmm
import java.time.format.DateTimeFormatter

/**
 * Abbreviated weekday, unpadded day number and abbreviated month, in the default locale.
 */
private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM")

/**
 * The walk-in and booking form over [AppointmentFormViewModel]: service, provider ("anyone free"
 * on a walk-in), day and free time for a booking, the customer's name and phone, then one submit
 * button. Validation errors, clashes and "nobody free" show above the button; [onDone] runs once
 * the view model reports the walk-in started or the booking saved.
 */
@Composable
fun AppointmentFormScreen(
    vm: AppointmentFormViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // Runs whenever done changes; onDone runs only when done is true, including at once if it is
    // already true on first composition.
    LaunchedEffect(state.done) { if (state.done) onDone() }

    // imePadding comes before verticalScroll, so the keyboard shrinks the scroll area and the
    // lower fields can still be scrolled into view.
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.automationId("formBack")) {
                Text(stringResource(R.string.svc_back))
            }
            Text(
                stringResource(
                    when {
                        // Walk-in mode wins; otherwise a form with a previous appointment id gets
                        // the next-visit title.
                        state.mode == FormMode.WalkIn -> R.string.svc_form_walk_in_title
                        state.previousAppointmentId != null -> R.string.svc_form_next_visit_title
                        else -> R.string.svc_form_book_title
                    },
                ),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }

        Text(stringResource(R.string.svc_form_service), style = MaterialTheme.typography.titleSmall)
        // Only after loading ends with an empty list; while loading, no message shows.
        if (!state.loading && state.services.isEmpty()) {
            Text(stringResource(R.string.svc_form_no_services), color = MaterialTheme.colorScheme.error)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.services.forEach { item ->
                val id = item.product.productId
                // Selected when the chip's product id equals serviceId; each chip is tagged with
                // that id.
                FilterChip(
                    selected = id == state.serviceId,
                    onClick = { vm.selectService(id) },
                    label = { Text(item.product.name) },
                    modifier = Modifier.automationId("formService-$id"),
                )
            }
        }

        Text(stringResource(R.string.svc_form_provider), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A walk-in may leave the provider to whoever is free now.
            if (state.mode == FormMode.WalkIn) {
                // A null providerId stands for anyone free, so this chip is selected whenever no
                // provider is chosen.
                FilterChip(
                    selected = state.providerId == null,
                    onClick = { vm.selectProvider(null) },
                    label = { Text(stringResource(R.string.svc_form_anyone_free)) },
                    modifier = Modifier.automationId("formProviderAnyone"),
                )
            }
            // Chips are tagged with the employee id.
            state.providers.forEach { p ->
                FilterChip(
                    selected = p.employeeId == state.providerId,
                    onClick = { vm.selectProvider(p.employeeId) },
                    label = { Text(p.name) },
                    modifier = Modifier.automationId("formProvider-${p.employeeId}"),
                )
            }
        }

        // Day and time are picked only when booking.
        if (state.mode == FormMode.Book) {
            Text(stringResource(R.string.svc_form_date), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tagged by how many days ahead, so "formDate-1" is always tomorrow.
                state.dates.forEachIndexed { ahead, day ->
                    FilterChip(
                        selected = day == state.date,
                        onClick = { vm.selectDate(day) },
                        label = { Text(day.format(DAY)) },
                        modifier = Modifier.automationId("formDate-$ahead"),
                    )
                }
            }
            Text(stringResource(R.string.svc_form_time), style = MaterialTheme.typography.titleSmall)
            // The first true branch wins, so a missing service or provider shows the pick-first
            // hint even when no slots are free; with both picked and at least one free slot, no
            // hint shows.
            when {
                state.service == null || state.provider == null ->
                    Text(stringResource(R.string.svc_form_pick_first), color = MaterialTheme.colorScheme.onSurfaceVariant)
                state.slots.none { it.isFree } ->
                    Text(stringResource(R.string.svc_form_no_slots), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only free slots are offered.
                state.slots.filter { it.isFree }.forEach { slot ->
                    val label = hhmm(slot.start, state.zone)
                    // Selected when the slot's start equals slotStart.
                    FilterChip(
                        selected = slot.start == state.slotStart,
                        onClick = { vm.selectSlot(slot.start) },
                        label = { Text(label) },
                        modifier = Modifier.automationId("formSlot-$label"),
                    )
                }
            }
        }

        Text(
            stringResource(
                if (state.mode == FormMode.WalkIn) R.string.svc_form_customer_optional else R.string.svc_form_customer,
            ),
            style = MaterialTheme.typography.titleSmall,
        )
        // Each keystroke goes to the view model, and the field shows whatever name the state
        // holds.
        OutlinedTextField(
            value = state.name,
            onValueChange = vm::onName,
            label = { Text(stringResource(R.string.lbl_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().automationId("formName"),
        )
        OutlinedTextField(
            value = state.phone,
            onValueChange = vm::onPhone,
            label = { Text(stringResource(R.string.lbl_phone)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().automationId("formPhone"),
        )

        // Ordered errors, then conflicts, then nobody-free; distinct drops repeated texts, so
        // StartInPast and Duration together show the time message once.
        val problems = state.errors.map { errorText(it) } +
            state.conflicts.map { conflictText(it) } +
            listOfNotNull(stringResource(R.string.svc_form_nobody_free).takeIf { state.nobodyFree })
        problems.distinct().forEach {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.automationId("formProblem"))
        }

        Spacer(Modifier.height(8.dp))
        // Submitting goes through vm.submit; completion is picked up by the done effect above.
        ThumbButton(
            text = stringResource(
                if (state.mode == FormMode.WalkIn) R.string.svc_form_start_sale else R.string.svc_form_save_booking,
            ),
            onClick = vm::submit,
            id = "formSubmit",
            enabled = state.canSubmit,
        )
    }
}

/**
 * Several errors share one message: the four time errors map to the time string, ServiceDefinition
 * and Product to the service string, and NegativeDeposit to the generic one.
 */
@Composable
private fun errorText(error: AppointmentValidationError): String = stringResource(
    when (error) {
        AppointmentValidationError.CustomerName -> R.string.svc_error_name
        AppointmentValidationError.CustomerPhone -> R.string.svc_error_phone
        AppointmentValidationError.Provider -> R.string.svc_error_provider
        AppointmentValidationError.ServiceDefinition,
        AppointmentValidationError.Product -> R.string.svc_error_service
        AppointmentValidationError.StartInPast,
        AppointmentValidationError.StartNotFuture,
        AppointmentValidationError.EndNotAfterStart,
        AppointmentValidationError.Duration -> R.string.svc_error_time
        AppointmentValidationError.NegativeDeposit -> R.string.svc_error_generic
    }
)

/**
 * One message per conflict; the when covers all four values with no else branch.
 */
@Composable
private fun conflictText(conflict: AvailabilityConflict): String = stringResource(
    when (conflict) {
        AvailabilityConflict.NotWorking -> R.string.svc_conflict_not_working
        AvailabilityConflict.OutsideWorkingHours -> R.string.svc_conflict_outside_hours
        AvailabilityConflict.ProviderBusy -> R.string.svc_conflict_busy
        AvailabilityConflict.EmptyWindow -> R.string.svc_conflict_empty
    }
)
