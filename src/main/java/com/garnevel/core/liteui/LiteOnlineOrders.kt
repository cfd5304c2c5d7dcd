/*
 * Selects, sorts and counts online order rows for one tab. Both visible and count use the same
 * inTab predicate, so a tab's count always equals the length of its list. inTab checks three
 * things: whether the row's finished state suits the tab, the channel filter, and the query. The
 * query checks end in a free-text search over the order number, title, customer, items and phone
 * digits.
 */
package com.garnevel.core.liteui

object LiteOnlineOrders {
    fun visible(
        rows: List<OnlineOrderRow>,
        tab: OnlineOrdersTab,
        filter: OnlineOrdersFilter,
        query: OnlineOrdersQuery = OnlineOrdersQuery(),
    ): List<OnlineOrderRow> {
        // Rows with a null sortAt go after all dated rows. Because other tabs reverse this list,
        // those rows come first there.
        val out = rows
            .filter { row -> inTab(row, tab, filter, query) }
            .sortedWith(compareBy(nullsLast()) { it.sortAt })
        // Now: oldest first. Other tabs: newest first.
        return if (tab == OnlineOrdersTab.Now) out else out.reversed()
    }

    fun count(
        rows: List<OnlineOrderRow>,
        tab: OnlineOrdersTab,
        filter: OnlineOrdersFilter,
        query: OnlineOrdersQuery = OnlineOrdersQuery(),
    ): Int = rows.count { inTab(it, tab, filter, query) }

    /**
     * Only the DoneToday tab shows finished rows, and every other tab shows only unfinished ones.
     */
    private fun inTab(
        row: OnlineOrderRow,
        tab: OnlineOrdersTab,
        filter: OnlineOrdersFilter,
        query: OnlineOrdersQuery,
    ): Boolean =
        row.finished == (tab == OnlineOrdersTab.DoneToday) &&
            matches(row, filter) &&
            matches(row, query, tab)

    fun matches(row: OnlineOrderRow, query: OnlineOrdersQuery, tab: OnlineOrdersTab): Boolean {
        // A null how accepts both pickup and delivery rows.
        when (query.how) {
            OnlineHow.Pickup -> if (row.delivery) return false
            OnlineHow.Delivery -> if (!row.delivery) return false
            null -> Unit
        }

        // When notPaid is false, this check keeps rows whatever their payment state.
        if (query.notPaid && !row.notPaid) return false

        // The cancelled filter only applies to the done tab.
        if (query.cancelled && tab == OnlineOrdersTab.DoneToday && !row.cancelled) return false

        return matches(row, query.search)
    }

    fun matches(row: OnlineOrderRow, search: String): Boolean {
        // Trimming makes a blank or whitespace-only search match every row.
        val q = search.trim()
        if (q.isEmpty()) return true

        if (row.number.contains(q, ignoreCase = true)) return true
        if (row.title.contains(q, ignoreCase = true)) return true

        if (row.customer.contains(q, ignoreCase = true)) return true
        if (row.items.any { it.contains(q, ignoreCase = true) }) return true

        // Phone search: only digits and separators, at least 3 digits,
        // matched against the digits of the phone number.
        val digitsOnly = q.all { it.isDigit() || it.isWhitespace() || it == '-' || it == '+' }
        // For "+1 555-01" the digits are 155501, which must appear in a row only as a substring of
        // its phone digits. "12" gives too few digits, so it never matches on phone.
        val qDigits = q.filter { it.isDigit() }
        if (digitsOnly && qDigits.length >= 3) {
            val rowDigits = row.phone.filter { it.isDigit() }
            if (rowDigits.contains(qDigits)) return true
        }
        return false
    }

    /**
     * This when has no else branch, so it must cover every filter value, and a new filter needs a
     * branch here.
     */
    fun matches(row: OnlineOrderRow, filter: OnlineOrdersFilter): Boolean = when (filter) {
        OnlineOrdersFilter.All -> true
        OnlineOrdersFilter.KhaiDelivery -> row.channel == OnlineChannel.KhaiDelivery
        OnlineOrdersFilter.WebShop -> row.channel == OnlineChannel.WebShop
    }

    /** Tab badge text: none for zero or less, capped at "9+". */
    fun badgeText(count: Int): String? = when {
        count <= 0 -> null
        count > 9 -> "9+"
        else -> count.toString()
    }
}
