package com.garnevel.core.appupdate

/**
 * What the launch "new version" alert should do: nothing, ask with some "remind me later"
 * taps left, or enforce the update.
 */
internal sealed interface UpdateReminder {
    data object None : UpdateReminder
    data class Ask(val latersLeft: Int) : UpdateReminder
    data object Enforce : UpdateReminder
}

/**
 * Pure decision function for the launch alert (no Android types).
 *
 * - no pending manifest, a snooze running, the alert already asking, an enforced flow or a
 *   server-required update -> None.
 * - a state other than Available or Error -> None.
 * - "remind me later" used [UpdateReminderPolicy.MAX_LATERS] times or more -> Enforce.
 * - else -> Ask with the taps that are left.
 */
internal fun updateReminderFor(
    state: UpdateUiState,
    pending: UpdateManifest?,
    serverRequired: Boolean,
    latersUsed: Int,
    snoozed: Boolean,
    enforced: Boolean,
    asking: Boolean,
): UpdateReminder {
    if (pending == null || snoozed) return UpdateReminder.None
    if (asking || enforced) return UpdateReminder.None
    if (serverRequired) return UpdateReminder.None
    return when (state) {
        is UpdateUiState.Available,
        is UpdateUiState.Error,
        ->
            if (latersUsed >= UpdateReminderPolicy.MAX_LATERS) UpdateReminder.Enforce
            else UpdateReminder.Ask(UpdateReminderPolicy.MAX_LATERS - latersUsed)

        else -> UpdateReminder.None
    }
}
