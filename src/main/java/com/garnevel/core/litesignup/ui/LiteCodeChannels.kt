/*
 * Renders two pieces of a sign-up form: chips for picking the channel that delivers a one-time
 * code, and a link that opens a country picker. The chips come from the country's shown channels.
 * Only values in `available` can be selected, and a pick is passed back through `select`, while
 * `channel` is the caller's current value. The country link reads and updates a shared
 * `MarketPreferences`. Neither composable keeps the chosen values itself: they hold only a notice
 * flag and a picker-open flag, and they rely on the caller to recompose them with new `channel` or
 * market state.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnevel.core.nativeauth.AuthCountry
import com.garnevel.core.nativeauth.MarketPreferences
import com.garnevel.core.nativeauth.R
import com.garnevel.core.signupkit.PhoneRules
import com.garnevel.core.signupkit.ui.Text

/**
 * The one-time-code channels, laid out two to a row. Channels whose service isn't live yet show a
 * "coming soon" hint but stay tappable; tapping one shows a notice instead of selecting it.
 */
@Composable
internal fun LiteCodeChannelChips(
    channel: String,
    available: Set<String>,
    palette: LiteAuthPalette,
    country: String,
    select: (String) -> Unit,
) {
    // Plain `remember`, so the notice is lost when the screen is recreated. Once set, it stays
    // until an available chip is tapped.
    var comingSoon by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The channels shown depend on the country; `chunked(2)` lays them out two to a row.
        for (row in PhoneRules.shownChannels(country).chunked(2)) {
            // With an odd number of channels the last row has one chip. Because of `weight(1f)`,
            // that chip stretches across the full row width.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (value in row) {
                    // Both conditions must hold, so a `channel` that names an unavailable or
                    // unshown value highlights nothing. For example, `channel` "Line" with
                    // `available` {"Sms"} leaves every chip unselected.
                    val selected = channel == value && value in available
                    Surface(
                        onClick = {
                            if (value in available) {
                                // Clears a notice left by an earlier tap on an unavailable chip
                                // before the new selection is reported.
                                comingSoon = false
                                select(value)
                            } else {
                                // A not-yet-live channel: announce that instead of failing silently.
                                comingSoon = true
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(64.dp)
                            .testTag(
                                tag = "codeChannel_$value",
                            )
                            .semantics { this.selected = selected },
                        shape = MaterialTheme.shapes.medium,
                        color = if (selected) palette.tint else Color.Transparent,
                        contentColor = if (selected) palette.text else MaterialTheme.colorScheme.onSurface,
                        border = BorderStroke(
                            1.dp,
                            if (selected) palette.border else MaterialTheme.colorScheme.outlineVariant,
                        ),
                    ) {
                        Column(
                            Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            // LINE and SMS are shown in capitals; Email is localized via na_email.
                            val shownLabel = when (value) {
                                "Line" -> "LINE"
                                "Sms" -> "SMS"
                                "Email" -> stringResource(R.string.na_email)
                                else -> value
                            }
                            Text(
                                shownLabel,
                            )
                            // The same `available` test that blocks selection in the click handler
                            // also adds this hint, so the hint and the blocked tap always go
                            // together.
                            if (value !in available) {
                                Text(
                                    text = stringResource(id = R.string.na_coming_soon),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }
        }
        // There is one shared notice below all the rows, and it doesn't name which chip was
        // tapped. Tapping a second unavailable chip leaves it showing unchanged.
        if (comingSoon) {
            Text(
                text = stringResource(id = R.string.na_channel_soon),
                modifier = Modifier.testTag(
                    tag = "codeChannelSoon",
                ),
                color = palette.text,
            )
        }
    }
}

/**
 * A small inline country link: "Change country" when a country is known, "Choose your country"
 * when not. Tapping toggles an [AuthCountry] picker in place; tapping again closes it without
 * changing anything.
 */
@Composable
internal fun LiteMarketCountryLink(
    market: MarketPreferences,
    palette: LiteAuthPalette,
) {
    // `rememberSaveable` keeps the picker open or closed across configuration changes, unlike the
    // chip notice above.
    var open by rememberSaveable { mutableStateOf(value = false) }
    TextButton(
        onClick = { open = !open },
        modifier = Modifier.testTag(
            tag = "changeCountry",
        ),
        colors = ButtonDefaults.textButtonColors(
            contentColor = palette.text,
        ),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // The label depends only on whether `country` is null, not on `resolved`. An unresolved
        // market with no country therefore still reads as "choose".
        Text(
            text = stringResource(
                id = if (market.country == null) {
                    R.string.na_choose_country
                } else {
                    R.string.na_change_country
                },
            ),
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // When the picker appears because the market is resolved with no country, tapping the link
    // only flips `open`, and the picker stays until `market.country` is non-null. A null country
    // is passed to the picker as an empty string. After a pick, `open` is reset so the picker
    // closes once the market reports a country.
    if (open || (market.resolved && market.country == null)) {
        // The picker also shows by itself when the market is resolved but no country is known.
        AuthCountry(
            country = market.country ?: "",
            select = {
                market.choose(it)
                open = false
            },
        )
    }
}
