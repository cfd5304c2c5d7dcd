/*
 * Holds fixed composable slot contents, mostly single text labels plus one camera icon with its
 * label, for buttons and for title or label slots. Being top-level vals, each lambda is created
 * once, and the same instance is passed on every recomposition. Strings are resolved with
 * stringResource during composition, so they follow the current configuration.
 */
package com.garnevel.core.litemenu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lambdas composees memorisees du panneau d'ajout de plats.
 */
internal val typeNameText: (@Composable () -> Unit) =  { ->
        Text(stringResource(lmText(R.string.lm_type_name, R.string.lmi_type_name)))
    }

/**
 * The RowScope receiver goes unused here; it only makes the type fit Row-based slots such as
 * button content.
 */
internal val scanStartText: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_scan_start), fontWeight = FontWeight.Bold)
}

internal val chooseFileText: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_choose_file))
}

/**
 * The icon has a null content description, so accessibility services announce only the label; the
 * 8 dp spacer keeps the icon and text apart.
 */
internal val takePhotoButton: (@Composable RowScope.() -> Unit) =  { ->
    Icon(Icons.Filled.PhotoCamera, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.lm_take_photo), fontWeight = FontWeight.Bold)
}

internal val choosePhotoText: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_choose_photo))
}

internal val anotherPhotoText: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_another_photo))
}

internal val afterTopUpText: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_after_top_up))
}

internal val typeRestText: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_type_rest))
}

/**
 * Unlike the RowScope lambdas, this one and the next take no receiver, which matches plain title
 * or label slots.
 */
internal val topUpPinTitle: (@Composable () -> Unit) =  { ->
    Text(stringResource(R.string.lm_topup_pin_title))
}

internal val topUpPinLabel: (@Composable () -> Unit) =  { ->
    Text(stringResource(R.string.lm_topup_pin_label))
}

internal val topUpPinConfirm: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_topup_pin_confirm))
}

internal val cancelText: (@Composable RowScope.() -> Unit) =  { ->
    Text(stringResource(R.string.lm_cancel))
}
