/*
 * Turns the sell screen's filter, item-kind and notice values into localized text through Compose
 * string resources. Each `when` is an expression with no `else`, so a new value without a branch
 * fails to compile.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.service.lite.R
import com.garnevel.service.lite.domain.SellKind

/**
 * Composable because `stringResource` resolves against the current composition's configuration, so
 * labels follow locale changes and can only be read during composition.
 */
@Composable
private fun filterLabel(filter: SellFilter): String = stringResource(
    when (filter) {
        SellFilter.All -> R.string.svc_filter_all
        SellFilter.Services -> R.string.svc_filter_services
        SellFilter.Packages -> R.string.svc_filter_packages
        SellFilter.Goods -> R.string.svc_filter_goods
    }
)

// Kind headers reuse the filter labels.
@Composable
private fun kindHeader(kind: SellKind): String = stringResource(
    when (kind) {
        // Each kind header uses the same string as its matching filter, so a section heading and
        // its filter chip always read alike.
        SellKind.Service -> R.string.svc_filter_services
        SellKind.Package -> R.string.svc_filter_packages
        SellKind.Goods -> R.string.svc_filter_goods
    }
)

@Composable
private fun noticeText(notice: SellNotice): String = stringResource(
    when (notice) {
        // Every notice maps to its own message string.
        SellNotice.NotFound -> R.string.svc_notice_not_found
        SellNotice.SessionRefused -> R.string.svc_notice_session_refused
        SellNotice.ProviderMissing -> R.string.svc_notice_provider_missing
        SellNotice.PackageNeedsCustomer -> R.string.svc_notice_package_needs_customer
        SellNotice.SessionNotAvailable -> R.string.svc_notice_session_not_available
        SellNotice.CustomerSaveFailed -> R.string.svc_notice_customer_save_failed
    }
)
