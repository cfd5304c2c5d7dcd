package com.garnevel.core.signupkit.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.garnevel.core.nativeauth.MarketPreferences
import com.garnevel.core.nativeauth.MarketRules
import com.garnevel.core.nativeauth.R as CommonR
import com.garnevel.core.signupkit.R

/**
 * A signup/market header: an outlined country pill with a country menu on one side and, once a
 * country is chosen, a row of language pills for that market on the other.
 *
 * <p>It runs the market's language initialisation against the host's [current] language whenever the
 * chosen country changes. The country menu opens by itself when the market preferences are resolved
 * but no country is set yet.
 *
 * @param market the host's [MarketPreferences].
 * @param current the host's current language code, used to initialise and to highlight the selected
 *   language pill.
 * @param explicit whether the current language was explicitly requested; passed on to
 *   [MarketPreferences.initializeLanguage].
 * @param selectLanguage the host's language setter (receives the chosen code).
 */
@Composable
fun SignUpMarketHeader(
    market: MarketPreferences,
    current: String,
    explicit: Boolean = false,
    modifier: Modifier = Modifier,
    /** Outlined-pill border colour. Defaults to the palette's primary. */
    pillBorder: Color = LocalSignUpKitPalette.current.primary,
    /** Optional explicit country-pill size; null leaves the pill unsized. */
    countryPillSize: DpSize? = null,
    /** Optional colour of a small dot at the country pill's bottom-end corner; null hides the dot. */
    countryDot: Color? = null,
    /** Size of each language pill. */
    languageSize: DpSize = DpSize(48.dp, 40.dp),
    selectLanguage: (String) -> Unit,
) {
    val palette = LocalSignUpKitPalette.current
    // The effect below is keyed only on country. A change to current or explicit alone does not
    // rerun initialisation. It still runs on first composition, even when country is null.
    val country = market.country
    // Re-run language initialisation whenever the chosen country changes.
    LaunchedEffect(country) { market.initializeLanguage(current, explicit, selectLanguage) }
    // rememberSaveable keeps a user-opened menu open across configuration changes and activity
    // recreation.
    val (countryMenuExpanded, setCountryMenu) = rememberSaveable { mutableStateOf(false) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // widthIn only sets a minimum, so the pill can grow for a longer label while the
            // height stays fixed.
            val pillModifier = if (countryPillSize != null) {
                Modifier
                    .widthIn(min = countryPillSize.width)
                    .height(countryPillSize.height)
            } else {
                Modifier
            }

            OutlinedButton(
                onClick = { setCountryMenu(true) },
                modifier = pillModifier.testTag("changeCountry"),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.White,
                    contentColor = palette.primaryDark,
                ),
                border = BorderStroke(1.dp, pillBorder),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                // Null or any code other than MY and TH falls back to the "choose country" label.
                Text(
                    stringResource(
                        when (country) {
                            "MY" -> R.string.signupkit_flag_my
                            "TH" -> R.string.signupkit_flag_th
                            else -> CommonR.string.na_choose_country
                        },
                    ),
                )
            }
            if (countryDot != null) {
                // The dot is a sibling of the button inside the Box. Aligning it bottom-end and
                // offsetting it 4dp left and 6dp down makes it overhang the pill's lower edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = (-4).dp, y = 6.dp)
                        .size(11.dp)
                        .background(countryDot, CircleShape),
                )
            }
            // Dismissing only clears the user-opened flag. While preferences are resolved and no
            // country is set, the second term keeps the menu open, so it can't be closed without a
            // choice.
            val menuOpen = countryMenuExpanded || (market.resolved && country == null)

            DropdownMenu(expanded = menuOpen, onDismissRequest = { setCountryMenu(false) }) {
                // These options must stay in step with the flag labels above. Any option other
                // than "MY" gets the Thailand name.
                listOf("MY", "TH").forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(
                                    if (option == "MY") CommonR.string.na_malaysia else CommonR.string.na_thailand,
                                ),
                            )
                        },
                        onClick = { market.choose(option); setCountryMenu(false) },
                        modifier = Modifier.testTag("marketCountry_${option}"),
                    )
                }
            }
        }

        // Show the host's languages for this market, only once a market is chosen.
        if (country != null) {
            // RoundedCornerShape(50) is 50 percent of the size, which gives fully rounded pill
            // ends.
            Surface(
                shape = RoundedCornerShape(50),
                color = Color.White,
                border = BorderStroke(1.dp, pillBorder),
            ) {
                Row {
                    // If the market has no languages, the bordered outer pill is still drawn, but
                    // empty.
                    for (language in MarketRules.languages(country)) {
                        // The selected semantics use the same test as the highlight colour, so
                        // tests and accessibility services see the same selection the user does.
                        Surface(
                            onClick = { selectLanguage(language) },
                            modifier = Modifier
                                .size(
                                    width = languageSize.width,
                                    height = languageSize.height,
                                )
                                .testTag("marketLanguage_${language}")
                                .semantics { selected = current == language },
                            color = if (current == language) palette.picked else Color.White,
                            contentColor = palette.primaryDark,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // Every language code other than "ms" and "th" is labelled as
                                // English.
                                Text(
                                    stringResource(
                                        when (language) {
                                            "ms" -> R.string.signupkit_bm
                                            "th" -> R.string.signupkit_th
                                            else -> R.string.signupkit_en
                                        },
                                    ),
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
