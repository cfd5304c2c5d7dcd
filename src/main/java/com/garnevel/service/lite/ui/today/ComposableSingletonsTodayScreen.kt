/*
 * Holds the Today screen's fixed UI pieces as singleton composable lambdas, so each is built once
 * and reused instead of being re-created inside a calling composable. None takes parameters or
 * state: callers supply click handlers, enabled flags and layout around them. Each text comes from
 * a string resource read when the lambda composes, so the active locale picks the words. Values
 * typed with RowScope fit button content slots, the LazyItemScope one fits a lazy list item, and
 * the two without a receiver fit plain slot parameters.
 */
package com.garnevel.service.lite.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.dp

import com.garnevel.service.lite.R

object ComposableSingletonsTodayScreen {
    /**
     * Composes nothing, for slots that require content but should stay blank; the integer and
     * false are the key and tracked arguments of composableLambdaInstance.
     */
    internal val emptyContent: @Composable () -> Unit = composableLambdaInstance(
        -654087422,
        false,
        @Composable {
        },
    ) as @Composable () -> Unit

    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list item when the day has
     * no entries. The 24dp padding is applied first and the result goes through automationId with
     * the tag "todayEmpty", so the row can be found by that tag. onSurfaceVariant keeps it quieter
     * than normal list text.
     */
    internal val emptyListRow: @Composable LazyItemScope.() -> Unit =
        @Composable { _: LazyItemScope ->
                Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_today_empty,
                        ),
                    modifier =
                        com.garnevel.core.posui.automationId(
                            androidx.compose.ui.Modifier.padding(24.dp),
                            "todayEmpty",
                        ),
                    style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

    /**
     * contentDescription is null because the text beside the icon already names the action for
     * accessibility.
     */
    internal val bookButtonContent: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.Filled.Add,
                    contentDescription = null,
                )
                // The 6dp gap matches the one in walkInButtonContent, so both buttons space icon
                // and label alike.
                Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
                Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_today_book,
                        ),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                )
            }

    /**
     * The AutoMirrored icon flips in right-to-left layouts, unlike the plain Add icon used by
     * bookButtonContent.
     */
    internal val walkInButtonContent: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.DirectionsWalk,
                    contentDescription = null,
                )
                Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
                Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_today_walk_in,
                        ),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                )
            }

    /**
     * Bold, unlike checkInText, noShowText and cancelText, which use the default weight.
     */
    internal val startSaleText: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                androidx.compose.material3.Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_action_start_sale,
                        ),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                )
            }

    /**
     * Plain label for a button content slot; the caller decides when the button shows and what it
     * does.
     */
    internal val checkInText: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                androidx.compose.material3.Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_action_check_in,
                        ),
                )
            }

    internal val noShowText: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                androidx.compose.material3.Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_action_no_show,
                        ),
                )
            }

    internal val cancelText: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                androidx.compose.material3.Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_action_cancel,
                        ),
                )
            }

    internal val reasonLabel: @Composable () -> Unit =
        composableLambdaInstance(
            -1269632210,
            false,
            @Composable {
                androidx.compose.material3.Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_reason_label,
                        ),
                )
            },
        ) as @Composable () -> Unit

    /**
     * Default-weight label for a confirm button.
     */
    internal val confirmText: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                androidx.compose.material3.Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_confirm,
                        ),
                )
            }

    /**
     * Default-weight label for a back button.
     */
    internal val backText: @Composable RowScope.() -> Unit =
        @Composable { _: RowScope ->
                androidx.compose.material3.Text(
                    text =
                        androidx.compose.ui.res.stringResource(
                            id = R.string.svc_back,
                        ),
                )
            }
}

