/*
 * Each composable shows one localized string from the string resources as a plain Text. The
 * RowScope receiver limits a label to row-scoped content such as a button body, while the
 * receiverless labels fit any composable.
 */
package com.garnevel.core.nativeauth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable internal fun RowScope.googleButtonLabel() { Text(stringResource(R.string.na_google)) }
@Composable internal fun RowScope.lineButtonLabel() { Text(stringResource(R.string.na_line)) }
@Composable internal fun businessLabel() { Text(stringResource(R.string.na_business)) }
@Composable internal fun RowScope.cancelLabel() { Text(stringResource(R.string.na_cancel)) }
@Composable internal fun RowScope.continueLabel() { Text(stringResource(R.string.na_continue)) }
@Composable internal fun RowScope.otherLabel() { Text(stringResource(R.string.na_other)) }
@Composable internal fun emailLabel() { Text(stringResource(R.string.na_email)) }
@Composable internal fun codeLabel() { Text(stringResource(R.string.na_code)) }
/**
 * It reads the same na_continue resource as continueLabel, so editing that string changes both;
 * dialogCancelLabel likewise shares na_cancel with cancelLabel.
 */
@Composable internal fun RowScope.continueButtonLabel() { Text(stringResource(R.string.na_continue)) }
@Composable internal fun RowScope.dialogCancelLabel() { Text(stringResource(R.string.na_cancel)) }
