/*
 * Compose controls for picking a market country and language, and for choosing where a
 * verification code is sent. DeviceMarketPicker reads the device locale and whether a stored
 * language exists, then passes both to MarketLanguagePicker, which shows one chip per language of
 * the current country and always ends with MarketCountryLink. CodeChannelChips picks the channel
 * string that CodeDestinationField then uses to show either an email field or a phone field. Each
 * country picker keeps its own open flag in rememberSaveable, so the flag survives recreation.
 */
package com.garnevel.core.nativeauth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun DeviceMarketPicker(market: MarketPreferences) {
    val context = LocalContext.current
    // The first entry of the locale list is the top preferred locale, and language is its language
    // code, for example "th" for a Thai locale.
    val language = context.resources.configuration.locales[0].language
    // explict is true whenever the "khai-language" preferences hold a "language" key, whatever its
    // value; mode 0 is the private mode.
    val explict = context.getSharedPreferences("khai-language", 0).contains("language")
    MarketLanguagePicker(market, language, explict) { setMarketLanguage(context, it) }
}

@Composable
fun MarketLanguagePicker(
    market: MarketPreferences,
    current: String,
    explicit: Boolean = false,
    selectLanguage: (String) -> Unit,
) {
    // The effect is keyed only on country, so a change to current or explicit alone does not
    // restart initializeLanguage.
    val country = market.country
    // Re-run the language initialisation whenever the market country changes.
    LaunchedEffect(country) { market.initializeLanguage(current, explicit, selectLanguage) }
    Column {
        // With no country, no language chips are drawn and only the country link appears.
        country?.let {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip counts as selected only when current equals its tag exactly. Tags other
                // than "th" and "ms" all get the English label.
                MarketRules.languages(it).forEach { tag ->
                    FilterChip(
                        selected = current == tag,
                        onClick = { selectLanguage(tag) },
                        label = {
                            Text(
                                stringResource(
                                    when (tag) {
                                        "th" -> R.string.na_language_th
                                        "ms" -> R.string.na_language_ms
                                        else -> R.string.na_language_en
                                    }
                                )
                            )
                        },
                        modifier = Modifier.testTag("marketLanguage_$tag"),
                    )
                }
            }
        }
        MarketCountryLink(market)
    }
}

@Composable
fun CodeChannelChips(
    channel: String,
    available: Set<String> = setOf("Email"),
    country: String? = null,
    showEmail: Boolean = true,
    select: (String) -> Unit = {},
) {
    // Plain remember, so the coming-soon notice is lost on recreation. A tap on an unavailable
    // chip sets it, and a tap on an available chip clears it.
    var coming by remember { mutableStateOf(false) }
    Column {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Example: with showEmail false, "Email" is dropped. With the default available set,
            // only "Email" can be selected, and every other channel shows a coming-soon line.
            MarketRules.shownCodeChannels(country).filter { showEmail || it != "Email" }.forEach { value ->
                FilterChip(
                    selected = channel == value && value in available,
                    onClick = {
                        if (value in available) {
                            coming = false
                            select(value)
                        } else coming = true
                    },
                    label = { Column { Text(when (value) { "Email" -> stringResource(R.string.na_email); "Line" -> "LINE"; "Sms" -> "SMS"; else -> value }); if (value !in available) Text(stringResource(R.string.na_coming_soon), style = MaterialTheme.typography.labelSmall) } },
                    modifier = Modifier.heightIn(min = 56.dp).testTag("codeChannel_$value"),
                )
            }
        }
        if (coming) Text(stringResource(R.string.na_channel_soon), modifier = Modifier.testTag("codeChannelSoon"))
    }
}

@Composable
fun CodeDestinationField(
    channel: String,
    email: String,
    setEmail: (String) -> Unit,
    phone: String,
    setPhone: (String) -> Unit,
    country: String,
    setCountry: (String) -> Unit,
) {
    var open by rememberSaveable { mutableStateOf(false) }
    // Every channel other than exactly "Email" gets the phone field.
    if (channel == "Email") {
        OutlinedTextField(
            email,
            setEmail,
            Modifier.fillMaxWidth().testTag("codeEmail"),
            label = { Text(stringResource(R.string.na_email_label)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
    } else {
        // Only "TH" shows the +66 prefix, and any other value, even an empty one, shows +60. The
        // prefix is display only, so setPhone gets just the typed digits.
        OutlinedTextField(
            phone,
            setPhone,
            Modifier.fillMaxWidth().testTag("codePhone"),
            label = { Text(stringResource(R.string.na_phone_label)) },
            leadingIcon = { Text(if (country == "TH") "🇹🇭 +66 " else "🇲🇾 +60 ") },
            trailingIcon = { TextButton(onClick = { open = !open }) { Text(stringResource(R.string.na_country)) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        // setCountry runs before the picker closes, so the new prefix shows once the picker is
        // gone.
        if (open) AuthCountry(country, { value -> setCountry(value); open = false })
    }
}

@Composable
fun MarketCountryLink(market: MarketPreferences) {
    var open by rememberSaveable { mutableStateOf(false) }
    val current = market.country
    TextButton(onClick = { open = !open }, modifier = Modifier.testTag("changeCountry")) {
        Text(stringResource(if (current == null) R.string.na_choose_country else R.string.na_change_country))
    }
    // While market.resolved is true and current is null, the picker shows whatever open holds, so
    // the button cannot hide it.
    if (open || (market.resolved && current == null)) {
        // With no country chosen, orEmpty hands the picker an empty string.
        AuthCountry(current.orEmpty(), { code -> market.choose(code); open = false })
    }
}
