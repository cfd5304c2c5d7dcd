package com.garnevel.core.khaimedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** How often the open problems are re-read while the button is shown. */
private const val PROBLEMS_POLL_MS = 30_000L

/**
 * The counter's problems button: shows how many customer problems are open for the store and
 * opens them, each with its answer form.
 */
@Composable
fun CounterProblemsButton(api: MediaApi, modifier: Modifier = Modifier) {
    var problems by remember(api) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var open by remember { mutableStateOf(false) }
    var refresh by remember { mutableIntStateOf(0) }

    LaunchedEffect(api, refresh) {
        while (true) {
            mediaAttempt { counterProblemListResult(api) }.onSuccess { problems = it }
            delay(PROBLEMS_POLL_MS)
        }
    }

    OutlinedButton(onClick = { open = true }, modifier = modifier.testTag("kmProblems")) {
        BadgedBox(badge = { if (problems.isNotEmpty()) Badge { Text("${problems.size}") } }) {
            Text(stringResource(R.string.km_media_problems))
        }
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(stringResource(R.string.km_prob_title)) },
            text = {
                if (problems.isEmpty()) {
                    Text(stringResource(R.string.km_empty_no_problems))
                } else {
                    LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(problems, key = { it.mediaText("Id") }) { problem ->
                            ProblemCard(api, problem, answered = { refresh++ })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text(stringResource(R.string.km_media_close)) }
            },
        )
    }
}

/** One open problem: what the customer reports and wants, and the counter's answer. */
@Composable
private fun ProblemCard(api: MediaApi, problem: JSONObject, answered: (JSONObject) -> Unit) {
    val id = problem.mediaText("Id")
    var customer by remember(id) { mutableStateOf("") }
    var selected by remember(id) { mutableStateOf<String?>(null) }
    var pin by remember(id) { mutableStateOf("") }
    val busy = remember(id) { mutableStateOf(false) }
    val note = remember(id) { mutableStateOf("") }
    val slip = remember(id) { mutableStateOf<ByteArray?>(null) }
    val missing = remember(id) { mutableStateOf<Int?>(null) }
    val pinRequired = remember(id) { mutableStateOf(false) }
    val failed = remember(id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val picker = rememberMediaPhotoPicker { slip.value = it }

    LaunchedEffect(id) {
        mediaAttempt { counterProblemCustomerName(api, problem) }.onSuccess { customer = it }
    }

    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val kind = problem.mediaText("Kind")
            Text(problemKindRes(kind)?.let { stringResource(it) } ?: kind, style = MaterialTheme.typography.titleSmall)
            if (customer.isNotBlank()) Text(customer, style = MaterialTheme.typography.bodySmall)
            problemWishRes(problem.mediaText("Wish"))?.let { Text(stringResource(it)) }
            problem.mediaText("Text").takeIf { it.isNotBlank() }?.let { Text(it) }

            Text(stringResource(R.string.km_prob_sec_your_answer), style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                answerOptions().forEach { (action, label) ->
                    FilterChip(
                        selected = selected == action,
                        onClick = { selected = action },
                        label = { Text(stringResource(label)) },
                        enabled = !busy.value,
                    )
                }
            }
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it },
                label = { Text(stringResource(R.string.km_prob_note_label)) },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            )
            if (selected == "Refund") {
                OutlinedButton(onClick = picker::gallery, enabled = !busy.value) {
                    Text(stringResource(R.string.km_prob_btn_refund_slip))
                }
                Text(
                    stringResource(if (slip.value != null) R.string.km_media_photo_added else R.string.km_err_refund_slip_first),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (pinRequired.value) GoodwillStaffPin(pin, { pin = it }, enabled = !busy.value)
            missing.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            if (failed.value) Text(stringResource(R.string.km_err_send_retry), color = MaterialTheme.colorScheme.error)
            val action = selected
            Button(
                onClick = {
                    if (action != null) scope.launch {
                        counterProblemAnswerSubmit(
                            action, answered, busy, api, problem, pin, note, slip, missing, pinRequired, failed,
                        )
                    }
                },
                enabled = !busy.value && action != null && (action != "Refund" || slip.value != null),
                modifier = Modifier.testTag("kmProblemAnswer-$id"),
            ) { Text(stringResource(R.string.km_prob_btn_send_answer)) }
        }
    }
}

/** The answers the counter can give, as wire actions with their labels; the refund names the local rail. */
private fun answerOptions(): List<Pair<String, Int>> = listOf(
    "Reply" to R.string.km_prob_opt_reply_only,
    "Credit" to R.string.km_prob_opt_give_credit,
    "Refund" to if (Locale.getDefault().country == "TH") R.string.km_prob_opt_refund_promptpay
    else R.string.km_prob_opt_refund_duitnow,
    "NotOurMistake" to R.string.km_prob_opt_not_our_mistake,
)

/** The label of a problem kind, matched ignoring case; null for a kind this app does not know. */
private fun problemKindRes(kind: String): Int? = when (kind.lowercase(Locale.ROOT)) {
    "askedmore" -> R.string.km_prob_kind_asked_more
    "badfood" -> R.string.km_prob_kind_bad_food
    "damaged" -> R.string.km_prob_kind_damaged
    "missing" -> R.string.km_prob_kind_missing
    "notreceived" -> R.string.km_prob_kind_not_received
    "rudeunsafe" -> R.string.km_prob_kind_rude_unsafe
    "unwell" -> R.string.km_prob_kind_unwell
    "verylate" -> R.string.km_prob_kind_very_late
    "wrong" -> R.string.km_prob_kind_wrong
    "wrongplace" -> R.string.km_prob_kind_wrong_place
    else -> null
}

/** The label of what the customer wants, matched ignoring case; null when none is known. */
private fun problemWishRes(wish: String): Int? = when (wish.lowercase(Locale.ROOT)) {
    "credit" -> R.string.km_prob_wish_credit
    "refundfee" -> R.string.km_prob_wish_refund_fee
    "refunditem" -> R.string.km_prob_wish_refund_item
    "tellonly" -> R.string.km_prob_wish_tell_only
    "tellrider" -> R.string.km_prob_wish_tell_rider
    else -> null
}
