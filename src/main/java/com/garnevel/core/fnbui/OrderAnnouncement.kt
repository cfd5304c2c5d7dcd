package com.garnevel.core.fnbui

/**
 * The text a voice says.
 *
 * Pure: the wording is data ([AnnouncementPhrases]) and so are the choices.
 */
object OrderAnnouncement {

    /** How many items an arrival announcement reads out before summarising the rest. */
    const val MAX_LINES = 3

    /** The announcement for a newly arrived [order], or null when the voice is off. */
    fun arrival(order: AlarmOrder, voice: AlarmVoice, p: AnnouncementPhrases): String? {
        if (voice == AlarmVoice.Off) return null
        // A table-service round has no order to read: only its table is named.
        if (isTableRound(order)) return p.tableOrder.fill(order.tableNo.trim())

        // "A-12" is read as "A 1 2".
        val number = spacedNumber(order.number)
        val intro =
            // A platform order names the channel it came from.
            if (order.source == AlarmSource.DeliveryPlatform && order.channelName.isNotBlank())
                p.platformOrder.fill(order.channelName.trim(), number)
            else p.newOrder.fill(number)
        // A Number voice, or an order with no items, stops at the intro.
        if (voice == AlarmVoice.Number || order.items.isEmpty()) return intro

        val lines = order.items.take(MAX_LINES).joinToString(p.separator) { item ->
            p.line.fill(item.quantity.trim(), spokenDish(item))
        }
        // Exactly one item left over gets its own phrasing.
        val rest = order.items.size - MAX_LINES
        // With 5 items, 3 are read and itemsMore gets "2". With 4 items, itemsMoreOne is used.
        // With 3 or fewer, itemsEnd is used.
        val tail = when {
            rest > 1 -> p.itemsMore.fill(lines, rest.toString())
            rest == 1 -> p.itemsMoreOne.fill(lines)
            else -> p.itemsEnd.fill(lines)
        }
        return "$intro $tail"
    }

    /**
     * The announcement for the orders **still waiting**, or null when nothing
     * is waiting or the voice is off. Several orders are counted; a single one
     * is named.
     */
    fun repeat(waiting: List<AlarmOrder>, voice: AlarmVoice, p: AnnouncementPhrases): String? {
        if (voice == AlarmVoice.Off || waiting.isEmpty()) return null
        // Several waiting orders are only counted; none is named.
        if (waiting.size > 1) return p.waitingMany.fill(waiting.size.toString())
        val order = waiting.first()
        // Table service has no order number; name the table instead.
        if (isTableRound(order)) return p.waitingTable.fill(order.tableNo.trim())
        return p.waitingOne.fill(spacedNumber(order.number))
    }

    /**
     * Reads an order number the way a cashier reads one back: digits one by
     * one, separators dropped.
     */
    fun spacedNumber(raw: String): String {
        // Examples: "AB-7" becomes "A B 7"; "TAKE12" becomes "TAKE 1 2"; "--" becomes "".
        val parts = mutableListOf<String>()
        val run = StringBuilder()
        fun flushRun() {
            if (run.isEmpty()) return
            // Runs of up to three letters are spelled out; longer ones are read as a word.
            if (run.length <= 3) run.forEach { parts += it.toString() } else parts += run.toString()
            run.clear()
        }
        for (ch in raw.trim()) when {
            // Flushing before the digit keeps pending letters ahead of it in the output.
            ch.isDigit() -> { flushRun(); parts += ch.toString() }
            ch.isLetter() -> run.append(ch)
            else -> flushRun()
        }
        flushRun()
        return parts.joinToString(" ")
    }

    /** What to call a dish: its spoken name when set, otherwise its name. */
    private fun spokenDish(item: AlarmItem): String =
        item.spokenName?.trim()?.takeIf { it.isNotEmpty() } ?: item.name.trim()

    /**
     * A table-service round: the order carries a table number but no items,
     * and it is not something to acknowledge.
     */
    private fun isTableRound(order: AlarmOrder) =
        !order.acceptable && order.items.isEmpty() && order.tableNo.isNotBlank()

    /** Substitutes positional `%1$s`, `%2$s`, … placeholders with [args]. */
    private fun String.fill(vararg args: String): String {
        var resolved = this
        // Every occurrence of each placeholder is replaced. A placeholder that is missing from the
        // template is simply skipped.
        args.forEachIndexed { index, value -> resolved = resolved.replace("%${index + 1}\$s", value) }
        return resolved
    }
}
