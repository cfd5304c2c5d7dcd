package com.garnevel.core.litehost

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.time.LocalTime

/**
 * Pure text decisions behind the lite counter screen.
 */
object LiteCounterText {
    /** Greeting resource for the local hour — morning before noon, afternoon
     *  before 6pm, evening otherwise. */
    fun greetingRes(hour: Int): Int = when {
        // Hours 0–11 give morning, 12–17 afternoon and 18 onward evening; the checks rely on this
        // top-down order.
        hour < 12 -> com.garnevel.core.posui.R.string.cashier_greeting_morning
        // For example, hour 17 is afternoon and hour 18 falls through to evening.
        hour < 18 -> com.garnevel.core.posui.R.string.cashier_greeting_afternoon
        else -> com.garnevel.core.posui.R.string.cashier_greeting_evening
    }

    /** The second header line: the store, unless it merely repeats the
     *  organization name (case-insensitive, ignoring surrounding blanks) —
     *  then the line is empty. */
    fun storeLine(orgName: String, storeName: String): String =
        if (storeName.trim().equals(orgName.trim(), ignoreCase = true)) "" else storeName
}

/** Localized greeting tied to the local hour — composable companion of [LiteCounterText.greetingRes]. */
@Composable
fun liteGreeting(): String = stringResource(LiteCounterText.greetingRes(LocalTime.now().hour))

/**
 * Renders a category label, mapping the [allKey] sentinel to the localized
 * all-categories string.
 */
@Composable
fun liteCategoryLabel(category: String, allKey: String): String =
    if (category == allKey) stringResource(R.string.litehost_category_all) else category

/**
 * Items screen title: the menu title when [menu] is set, the items title otherwise.
 */
@Composable
fun liteItemsTitle(menu: Boolean): String =
    stringResource(if (menu) R.string.litehost_items_title_menu else R.string.litehost_items_title_items)
