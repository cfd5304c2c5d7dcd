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
     * Each lambda captures no values, so one shared instance can serve every call site. The
     * receiver-less ones go through composableLambdaInstance (false marks them untracked) and are
     * cast to their FunctionN type, which is why unchecked casts are suppressed; the Int argument
     * carries the change flags Compose passes in. The RowScope ones are plain composable lambdas:
     * a composable lambda cast to a three-argument function type fails at run time.
     */
    internal val ruleHintText: @Composable RowScope.() -> Unit = {
        Text(text = "?")
    }

    /**
     * This shows the same close text as [otherCloseText], but it is a separate
     * instance with its own key, so editing one leaves the other unchanged.
     */
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.onl_close))
    }

    /**
     * Unlike the RowScope lambdas, this one takes no receiver, so it fits slots that expect a
     * plain composable rather than row content.
     */
    internal val railIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
            2017924737, false, @Composable {
        // The content description gives the icon the panel title for accessibility services. The
        // tint is read from the theme at composition, so it follows theme changes.
        Icon(imageVector = Icons.Outlined.ShoppingBag,
                contentDescription = stringResource(id = R.string.onl_panel_title), tint =
                MaterialTheme.colorScheme.primary)
    }) as Function2<Composer, Int, Unit>

    internal val fullOutText: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -902655136, false, @Composable {
        Text(text = stringResource(id = R.string.onl_full_out))
    }) as Function2<Composer, Int, Unit>

    /**
     * These strings come from the core fnbui module's resources, not this feature's, so renaming
     * them there breaks this file.
     */
    internal val noShowYesText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.lao_no_show_yes))
    }

    internal val paidCollectedText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.lao_paid_collected))
    }

    internal val noShowKeepText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.lao_no_show_keep))
    }

    internal val fullHaveText: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1828544457, false, @Composable {
        Text(text = stringResource(id = R.string.onl_full_have))
    }) as Function2<Composer, Int, Unit>

    internal val rejectText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.onl_reject))
    }

    internal val rejectConfirmText: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.onl_reject_confirm))
            }

    internal val otherCloseText: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.onl_close))
            }

    /**
     * This is a separate instance from [rejectPickerBackText], even though both show the
     * same text.
     */
    internal val backText: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.onl_back))
            }

    internal val rejectPickerBackText: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.onl_back))
            }

    internal val fullOpenText: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.onl_full_open))
            }

    internal val testPrintText: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = com.garnevel.core.fnbui.R.string.oop_test_button))
            }
}
