/*
 * Names exactly matching Ticket plus digits become a localized numbered title; other names are
 * returned unchanged.
 */
package com.garnevel.core.liteui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun savedTicketTitle(name: String): String =
    Regex("^Ticket ([0-9]+)$").matchEntire(name)
        ?.let { match -> stringResource(R.string.lui_ticket_number, match.groupValues[1]) }
        ?: name
