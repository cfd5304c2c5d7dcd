package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Shared content lambdas for the online counter UI, each kept as one instance under a fixed group key.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$FullOnlineCounterUiKt` {
    /**
     * Passing false marks each lambda as untracked: it captures no values, so one shared instance
     * can serve every call site. The cast to the FunctionN type is why unchecked casts are
     * suppressed. The Int argument carries the change flags Compose passes in.
     */
    internal val `lambda$_559666576`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -559666576, false, @Composable { _: RowScope ->
        Text(text = "?")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This shows the same close text as the lambda keyed -1440447292, but it is a separate
     * instance with its own key, so editing one leaves the other unchanged.
     */
    internal val `lambda$_146034888`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -146034888, false, @Composable { _: RowScope ->
        Text(text = stringResource(id = R.string.onl_close))
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike the RowScope lambdas, this one takes no receiver, so it fits slots that expect a
     * plain composable rather than row content.
     */
    internal val `lambda$2017924737`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            2017924737, false, @Composable {
        // The content description gives the icon the panel title for accessibility services. The
        // tint is read from the theme at composition, so it follows theme changes.
        Icon(imageVector = Icons.Outlined.ShoppingBag,
                contentDescription = stringResource(id = R.string.onl_panel_title), tint =
                MaterialTheme.colorScheme.primary)
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$_902655136`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -902655136, false, @Composable {
        Text(text = stringResource(id = R.string.onl_full_out))
    }) as Function2<Composer, Int, Unit>

    /**
     * These strings come from the core fnbui module's resources, not this feature's, so renaming
     * them there breaks this file.
     */
    internal val `lambda$_1551401586`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1551401586, false, @Composable { _: RowScope ->
        Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.lao_no_show_yes))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$137706821`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            137706821, false, @Composable { _: RowScope ->
        Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.lao_paid_collected))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$653789409`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            653789409, false, @Composable { _: RowScope ->
        Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.lao_no_show_keep))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1828544457`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1828544457, false, @Composable {
        Text(text = stringResource(id = R.string.onl_full_have))
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$149758341`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            149758341, false, @Composable { _: RowScope ->
        Text(text = stringResource(id = R.string.onl_reject))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1577891770`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(-1577891770, false, @Composable { _: RowScope ->
                Text(text = stringResource(id = R.string.onl_reject_confirm))
            }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1440447292`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(-1440447292, false, @Composable { _: RowScope ->
                Text(text = stringResource(id = R.string.onl_close))
            }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a separate instance from the back lambda keyed 1907376088, even though both show the
     * same text.
     */
    internal val `lambda$191777497`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(191777497, false, @Composable { _: RowScope ->
                Text(text = stringResource(id = R.string.onl_back))
            }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1907376088`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(1907376088, false, @Composable { _: RowScope ->
                Text(text = stringResource(id = R.string.onl_back))
            }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2101874774`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(2101874774, false, @Composable { _: RowScope ->
                Text(text = stringResource(id = R.string.onl_full_open))
            }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1831081110`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(-1831081110, false, @Composable { _: RowScope ->
                Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.oop_test_button))
            }) as Function3<RowScope, Composer, Int, Unit>
}
