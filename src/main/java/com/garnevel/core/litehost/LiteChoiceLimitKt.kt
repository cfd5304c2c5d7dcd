package com.garnevel.core.litehost

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The "how many" wording for a choice. [label] is the choice's category ("Milk", "Flavors");
 * with [variance] set, or a [max] of one or less, a single pick is asked for.
 */
@Composable fun liteChoiceLimitText(label: String, min: Int, max: Int, variance: Boolean): String =
    if (variance || max <= 1) {
        // Variance overrides the counts, so min 2, max 3 still asks for one.
        stringResource(R.string.litehost_pick_one_for, label)
    } else if (min <= 0) {
        // A min of zero or less means picks are optional.
        stringResource(R.string.litehost_pick_up_to_for, max, label)
    } else if (min == max) {
        // Min 2, max 2 asks for exactly two.
        stringResource(R.string.litehost_pick_n_for, max, label)
    } else {
        stringResource(R.string.litehost_pick_range_for, min, max, label)
    }
