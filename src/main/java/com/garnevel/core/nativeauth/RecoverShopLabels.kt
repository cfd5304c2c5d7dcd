/*
 * Each composable renders one string resource as Text; the receiverless label fits anywhere, the
 * two RowScope ones only row-scoped content.
 */
package com.garnevel.core.nativeauth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable internal fun recoverShopLabel() { Text(stringResource(R.string.na_recover_shop)) }
/**
 * The continue and cancel text reuse na_continue and na_cancel, the same resources the
 * provider-button labels read.
 */
@Composable internal fun RowScope.recoverShopContinueLabel() { Text(stringResource(R.string.na_continue)) }
@Composable internal fun RowScope.recoverShopCancelLabel() { Text(stringResource(R.string.na_cancel)) }
