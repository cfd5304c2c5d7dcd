/*
 * Holds fixed composable lambdas for shelf titles and button labels, each created once when the
 * object loads, so callers get the same instance on every recomposition. Titles are
 * Function2<Composer, Int, Unit> values built with composableLambdaInstance and cast under the
 * object's unchecked-cast suppression. Labels are RowScope lambdas for row-content slots.
 */
package com.garnevel.shelf.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import com.garnevel.shelf.R

/** Stable composable lambdas used by the other shelf screens. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$OtherScreensKt` {
    /**
     * The keys of all four composableLambdaInstance calls in this object differ from one another.
     */
    internal val zeroTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -112014401,
        tracked = false,
        block = @Composable {
            // stringResource runs when the lambda is composed, not when the object loads, so the
            // string is looked up on each composition.
            Text(text = stringResource(R.string.shelf_zero_title))
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This fits slots that hand over a RowScope. The scope itself goes unused, so only the label
     * is drawn. The RowScope ones are plain composable lambdas: a runtime ComposableLambda reads
     * as a Function2 and fails a cast to Function3.
     */
    internal val zeroYesText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.shelf_zero_yes))
    }

    internal val countAgainText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.shelf_count_again))
    }

    internal val retryNowText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.shelf_retry_now))
    }

    /**
     * This shows the same string as finishHereFirstTitleOnHolding, but it is a separate instance
     * with its own key, so each caller holds its own lambda.
     */
    internal val finishHereFirstTitleOnUnsent: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -287294845,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.shelf_finish_here_first))
        },
    ) as Function2<Composer, Int, Unit>

    internal val openSyncText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.shelf_open_sync))
    }

    internal val finishHereFirstTitleOnHolding: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -885689350,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.shelf_finish_here_first))
        },
    ) as Function2<Composer, Int, Unit>

    internal val keepSignedInText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.shelf_keep_signed_in))
    }

    internal val signOutText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.shelf_sign_out))
    }

    /**
     * This shares its string with signOutText. This is the Function2 form for title slots, with no
     * RowScope receiver.
     */
    internal val signOutTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1914109658,
        tracked = false,
        block = @Composable {
            Text(text = stringResource(R.string.shelf_sign_out))
        },
    ) as Function2<Composer, Int, Unit>
}
