/*
 * Renders the country step of a sign-up flow as one Compose card chosen from SignUpUiState: a
 * confirmed row, a found-place card, a manual picker, or a spinner while the lookup runs.
 * CountryCard picks the variant, and every user choice goes back to SignUpViewModel through
 * confirmCountry or moveThePin, so these composables hold no state of their own. The confirmed row
 * and FoundCard both show CountryChips, which fill missing currency, tax and time-zone facts from
 * SignUpRules defaults. Flag draws the two supported flags on a Canvas, and each card carries a
 * tag call with its own name.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.litesignup.CountryLookup
import com.garnevel.core.litesignup.PinCountry
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpRules
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.signupkit.ui.ButtonKind
import com.garnevel.core.signupkit.ui.SignUpType
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The country step's card: looking, found, picker and confirmed states
 * (signupCountryLooking / Found / Picker / Confirmed).
 */
@Composable
fun CountryCard(vm: SignUpViewModel, s: SignUpUiState) {
    // The palette comes from a composition local, so the colours follow whatever palette an
    // enclosing provider supplies.
    val p = LocalSignUpPalette.current
    val place = s.placeCountry
    // Facts for the confirmed country: the found place when it matches that
    // country, else derived from the country code.
    fun factsFor(country: String): PinCountry? {
        // The found place is reused only when its country equals the confirmed one; e.g. a place
        // found in "TH" with "MY" confirmed falls back to pinCountryFromDevice("MY"), so the chips
        // never show another country's facts.
        val found = s.placeCountry?.takeIf { it.country == country }
        return found ?: SignUpRules.pinCountryFromDevice(country)
    }

    // When countryConfirmed is true but country is null, this branch is skipped and the lookup
    // states below decide what is shown.
    if (s.countryConfirmed && s.country != null) {
        val country = s.country
        val facts = factsFor(country)
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .border(1.dp, Color(0xFFE3E8EA), RoundedCornerShape(18.dp))
                .padding(12.dp)
                .tag("signupCountryConfirmed"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Check icon, flag, name and Change link share one row; the weight on the name pushes
            // the Change link to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = p.okInk, modifier = Modifier.size(22.dp))
                Flag(country, 30.dp)
                Text(
                    stringResource(R.string.lsu_country_confirmed, countryName(country)),
                    modifier = Modifier.weight(1f),
                    color = p.ink,
                    style = SignUpType.body,
                )
                // Change calls moveThePin, the same action as the move-pin button on the found
                // card, rather than clearing the confirmed country directly.
                Text(
                    stringResource(R.string.lsu_change),
                    modifier = Modifier
                        .clickable { vm.moveThePin() }
                        .padding(6.dp)
                        .tag("signupCountryChange"),
                    color = p.primaryDark,
                    style = SignUpType.small.copy(fontWeight = FontWeight.ExtraBold, fontSize = 13.sp),
                )
            }
            // Currency, tax and time of the confirmed country.
            facts?.let { CountryChips(it) }
        }
    } else when {
        // A lookup finished: the found card when a place is known, else the manual pick.
        s.countryLookup != CountryLookup.Idle && s.countryLookup != CountryLookup.Looking ->
            if (place != null) FoundCard(vm, s, place) else PickerCard(vm)

        // Still looking: a spinner with a short note.
        else -> Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(14.dp)
                .tag("signupCountryLooking"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Reached for Idle and Looking, so the spinner also shows before any lookup has
            // started and in the confirmed-but-null-country case.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.5.dp,
                color = p.primary,
            )
            Small(stringResource(R.string.lsu_country_looking))
        }
    }

    // Hint while the pin can be moved and the country is not confirmed yet.
    if (s.moveHint && !s.countryConfirmed) {
        // Emitted as a sibling after the card, so where it sits depends on the caller's layout; it
        // is hidden as soon as a country is confirmed.
        Small(stringResource(R.string.lsu_move_pin_hint), modifier = Modifier.tag("signupMovePinHint"), color = p.primaryDark)
    }
}

/** The found place with buttons to confirm it, pick another country or move the pin. */
@Composable
private fun FoundCard(vm: SignUpViewModel, s: SignUpUiState, facts: PinCountry) {
    val p = LocalSignUpPalette.current
    // A found place without a country code makes this card emit nothing, so neither the found card
    // nor the picker appears for it.
    val country = facts.country ?: return
    // City, else region.
    val city = s.city ?: s.region
    // Top to bottom: headline, chips, optional notes, confirm button, one quiet button for each of
    // "MY" and "TH" that differs from the found country, then move pin; a found "TH" offers only
    // "MY", while a code outside that list offers both.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EA), RoundedCornerShape(20.dp))
            .padding(14.dp)
            .tag("signupCountryFound"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The larger 38dp flag here sets this card apart from the 30dp flag of the confirmed
            // row.
            Flag(country, 38.dp)
            // Place and country when a place is known, else the country alone.
            val headline = if (city.isNullOrBlank()) countryName(country)
            else stringResource(R.string.lsu_place_in, city, countryName(country))
            Text(
                headline,
                modifier = Modifier.weight(1f).tag("signupCountryPlace"),
                color = p.ink,
                style = SignUpType.body.copy(fontSize = 18.sp, lineHeight = 22.sp),
            )
        }
        // The chips take the found place's own facts, with defaults filling only the fields it
        // lacks.
        CountryChips(facts)

        // Near a border the guess may be wrong.
        if (facts.border) Small(stringResource(R.string.lsu_country_border), color = p.amberDark)
        // A Failed lookup can still reach this card when a place is known, and then this extra
        // note is added under the chips.
        if (s.countryLookup == CountryLookup.Failed) Small(stringResource(R.string.lsu_country_device))

        // Confirm the found country.
        SignUpButton(
            text = stringResource(R.string.lsu_yes_shop_in, countryName(country)),
            modifier = Modifier.tag("signupCountryYes"),
            onClick = remember(vm, country) { { vm.confirmCountry(country) } },
        )

        // Offer the other supported countries.
        listOf("MY", "TH").filter { it != country }.forEach { other ->
            SignUpButton(
                text = stringResource(R.string.lsu_no_shop_in, countryName(other)),
                modifier = Modifier.tag("signupCountryNo$other"),
                kind = ButtonKind.Quiet,
                onClick = remember(vm, other) { { vm.confirmCountry(other) } },
                leading = { Flag(other, 24.dp) },
            )
        }
        // The third path: do not correct this country, move the place.
        SignUpButton(
            text = stringResource(R.string.lsu_move_pin),
            modifier = Modifier.tag("signupCountryMovePin"),
            kind = ButtonKind.Quiet,
            onClick = remember(vm) { { vm.moveThePin() } },
            leading = { Icon(Icons.Filled.OpenWith, contentDescription = null, tint = p.primaryDark, modifier = Modifier.size(18.dp)) },
        )
    }
}

/** Manual country pick when no place was found. */
@Composable
private fun PickerCard(vm: SignUpViewModel) {
    val p = LocalSignUpPalette.current
    // Shown only when a lookup has finished without a place; it offers exactly the two codes "MY"
    // and "TH".
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE3E8EA), RoundedCornerShape(20.dp))
            .padding(14.dp)
            .tag("signupCountryPicker"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.lsu_country_pick_title),
            color = p.ink,
            style = SignUpType.body.copy(fontSize = 17.sp),
        )
        Small(stringResource(R.string.lsu_country_pick_body))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Tiles are never marked selected because a tap confirms the country at once; remember
            // keyed on vm and code keeps one click lambda per tile across recompositions.
            listOf("MY", "TH").forEach { code ->
                Tile(
                    label = countryName(code),
                    selected = false,
                    onClick = remember(vm, code) { { vm.confirmCountry(code) } },
                    modifier = Modifier.weight(1f).tag("signupCountryPick$code"),
                    height = 92.dp,
                ) { Flag(code, 44.dp) }
            }
        }
    }
}

/**
 * Currency, tax name and local time of a country as chips; missing facts
 * fall back to the country's defaults.
 */
@Composable
private fun CountryChips(facts: PinCountry) {
    val country = facts.country
    // A null currency or zone is taken from the country's defaults, so the chips always have a
    // value to format.
    val currency = facts.currency ?: SignUpRules.currencyOf(country)
    val zone = facts.timeZone ?: SignUpRules.timeZoneOf(country)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Symbol in bold 15sp, then the currency name after a leading space, both in one chip.
        KeyChip { Text("${currencySymbol(currency)}", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp); Text(" ${currencyName(currency)}") }
        KeyChip { Text(facts.taxName ?: SignUpRules.taxNameOf(country)) }
        KeyChip {
            Icon(Icons.Filled.Schedule, contentDescription = null, modifier = Modifier.size(16.dp))
            // Only "TH" selects the Thai time label; any other value, null included, gets the
            // Malaysian one. When localTime returns "", the text ends with the label and a
            // trailing space.
            Text(
                " " + stringResource(if (country == "TH") R.string.lsu_time_th else R.string.lsu_time_my) + " " + localTime(zone)
            )
        }
    }
}

/** One rounded chip with ink text. */
@Composable
private fun KeyChip(content: @Composable () -> Unit) {
    val p = LocalSignUpPalette.current
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF1F3F6))
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Material3 Icon tints with LocalContentColor by default, so the clock icon takes the ink
        // colour; LocalTextStyle applies the bold 13sp style to content that reads it.
        CompositionLocalProvider(
            LocalContentColor provides p.ink,
            LocalTextStyle provides SignUpType.small.copy(color = p.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp),
        ) { content() }
    }
}

/** The current time in the zone as HH:mm, empty when formatting fails. */
private fun localTime(zoneId: String): String = runCatching {
    // A new formatter is built on each call, so no formatter instance is shared; Locale.US keeps
    // the digits ASCII whatever the device locale.
    val fmt = SimpleDateFormat("HH:mm", Locale.US)
    // TimeZone.getTimeZone returns GMT for an unknown ID rather than throwing, so a bad zone shows
    // GMT time and does not take the empty fallback.
    fmt.timeZone = TimeZone.getTimeZone(zoneId)
    fmt.format(Date())
}.getOrDefault("")

/**
 * A flag drawn on a Canvas at a 3:2 ratio: Thailand for "TH", otherwise Malaysia.
 */
@Composable
fun Flag(country: String, width: Dp) {
    // The height is two thirds of the width; e.g. a 30dp width gives a 20dp tall flag.
    val height = width * (2f / 3f)
    Canvas(modifier = Modifier.width(width).height(height).clip(RoundedCornerShape(3.dp))) {
        val w = size.width
        val h = size.height
        // The match ignores case, so "th" also draws Thailand; every other string draws the
        // Malaysian design.
        if (country.equals("TH", ignoreCase = true)) {
            // Red field, a white band over the middle four sixths, a blue band over the middle two.
            val u = h / 6f
            drawRect(Color(0xFFA51931), Offset.Zero, Size(w, h))
            drawRect(Color(0xFFF4F5F8), Offset(0f, u), Size(w, 4 * u))
            drawRect(Color(0xFF2D2A4A), Offset(0f, u * 2f), Size(w, u * 2f))
        } else {
            // 14 stripes, the canton covering the left half of the top eight.
            val u = h / 14f
            // Even indices are red, so stripe 0 at the top is red and stripe 13 at the bottom is
            // white.
            for (i in 0 until 14) {
                drawRect(if (i % 2 == 0) Color(0xFFCC0001) else Color.White, Offset(0f, i * u), Size(w, u))
            }
            val cantonW = w / 2f
            // The canton spans eight stripes, ending on the boundary between stripes 7 and 8.
            val cantonH = u * 8f
            drawRect(Color(0xFF010066), Offset.Zero, Size(cantonW, cantonH))
            // Crescent: a yellow disc partly covered by a canton-coloured one; the star is a small disc.
            val r = cantonH * 0.34f
            val cy = cantonH / 2f
            val moon = Offset(cantonW * 0.36f, cy)
            drawCircle(Color(0xFFFFCC00), radius = r, center = moon)
            // The covering disc has 0.82 times the radius and sits 0.26r to the right, so a yellow
            // crescent stays visible on its left side.
            drawCircle(Color(0xFF010066), radius = r * 0.82f, center = Offset(moon.x + r * 0.26f, moon.y))
            // The star is drawn as a plain disc at 0.74 of the canton width, to the right of the
            // crescent's opening.
            drawCircle(Color(0xFFFFCC00), radius = r * 0.36f, center = Offset(cantonW * 0.74f, cy))
        }
    }
}
