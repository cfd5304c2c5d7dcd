/*
 * Wraps string resources in Text composables held as top-level lambda values, so each resolves its
 * localized string through stringResource during composition. The RowScope-receiver lambdas match
 * row-based content slots such as Material3 button content, while the receiverless ones fit plain
 * title or label slots.
 */
package com.garnevel.service.lite.ui.checkout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.service.lite.R

// Fixed text content shared by the checkout screen's buttons and tip dialog.

internal val paidBookNextButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.svc_paid_book_next)) }

internal val tipTitleText: @Composable () -> Unit = @Composable { Text(text = stringResource(R.string.svc_tip_title)) }

/**
 * Without a RowScope receiver, this fits slots typed as a plain composable, such as a text field
 * label.
 */
internal val tipAmountLabel: @Composable () -> Unit = @Composable { Text(text = stringResource(R.string.svc_tip_amount)) }

internal val confirmButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.svc_confirm)) }

internal val noTipButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.svc_tip_none)) }
