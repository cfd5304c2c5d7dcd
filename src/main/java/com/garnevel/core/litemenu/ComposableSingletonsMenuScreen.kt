/*
 * Holds fixed composable lambdas for a menu screen's icons and button labels. Because they are
 * properties of an object, each lambda is created once and reused, so callers can pass these
 * values instead of building new lambdas. Each label is looked up from string resources while
 * composing, so the text follows the current locale.
 */
package com.garnevel.core.litemenu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object `ComposableSingletons$MenuScreenKt` {
internal val backIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector =  androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription =  androidx.compose.ui.res.stringResource(com.garnevel.core.litemenu.R.string.lm_back) )
}

/**
 * A null content description marks this icon as decorative, so accessibility services skip it.
 */
internal val searchIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector =  androidx.compose.material.icons.Icons.Default.Search,
        contentDescription =  null,)
}

/**
 * Lays out an icon, an 8 dp gap and then bold title text. lmText chooses between lm_add_new_dishes
 * and lmi_add_new_dishes before the string is looked up.
 */
internal val addNewDishesButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Add,
        contentDescription = null,)
    androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.size(8.dp))
    androidx.compose.material3.Text(
        text =  androidx.compose.ui.res.stringResource(lmText(com.garnevel.core.litemenu.R.string.lm_add_new_dishes, com.garnevel.core.litemenu.R.string.lmi_add_new_dishes)),
        style =  androidx.compose.material3.MaterialTheme.typography.titleMedium,
        fontWeight =  androidx.compose.ui.text.font.FontWeight.Bold)
}

internal val moreInfoIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector =  androidx.compose.material.icons.Icons.Outlined.HelpOutline,
        contentDescription =  androidx.compose.ui.res.stringResource(com.garnevel.core.litemenu.R.string.lm_more_info) )
}

/**
 * The RowScope receiver matches the content slot of a Material button, so this can be passed
 * straight in.
 */
internal val okText: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text =  androidx.compose.ui.res.stringResource(com.garnevel.core.litemenu.R.string.lm_ok) )
}

/**
 * Reads its string from the litechoices R class, not from this package's resources.
 */
internal val tryAgainText: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text =  androidx.compose.ui.res.stringResource(com.garnevel.core.litechoices.R.string.lsc_try_again) )
}

internal val backText: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text =  androidx.compose.ui.res.stringResource(com.garnevel.core.litemenu.R.string.lm_back) )
}
}
