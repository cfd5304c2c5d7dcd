/*
 * Turns a starter-template JSON object into lists of StarterGroup: groups walks each group and
 * passes every item to item, along with the group's name and the item's position. item fills in
 * the item's fields and keeps a price only when it is positive. It also builds choice groups from
 * the nested Choices array, with at most eight named options per group. Each choice group's key
 * joins the item index and the choice index.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.decimalOrNull
import com.garnevel.core.liteonline.objects
import com.garnevel.core.liteonline.text
import com.garnevel.core.liteonline.textOrNull
import org.json.JSONObject

/**
 * Parses the `{Groups:[{Name, Items:[…]}]}` envelope into [StarterGroup]s.
 * Every field is optional — an item with no price or choices is normal — so this
 * guards with optString/optJSONArray rather than trusting the shape.
 */
object StarterJson {

    fun groups(o: JSONObject): List<StarterGroup> {
        // A missing Groups field, or one that is not an array, gives an empty list instead of an
        // error.
        val arr = o.optJSONArray("Groups") ?: return emptyList()
        return arr.objects().map { g ->
            StarterGroup(
                name = g.text("Name"),
                items = g.optJSONArray("Items")?.objects()
                    ?.mapIndexed { i, entry -> StarterJson.item(entry, g.text("Name"), i) } ?: emptyList(),
            )
        }
    }

    /**
     * index defaults to 0, so a caller that leaves it out gives every choice key the starter-0
     * prefix.
     */
    fun item(it: JSONObject, groupName: String, index: Int = 0): StarterItem {
        return StarterItem(
            name = it.text("Name"),
            category = it.text("Category").ifBlank { groupName },
            contents = it.textOrNull("Contents"),
            price = it.decimalOrNull("Price")?.takeIf { p -> p.signum() > 0 },
            choices = it.optJSONArray("Choices")?.objects()?.mapIndexedNotNull { i, c ->
                // Groups without any named option are dropped.
                val opts = c.optJSONArray("Options")?.objects()?.mapNotNull { opt ->
                    val on = opt.text("Name").trim()
                    // Blank option names are skipped. A missing or non-positive option price
                    // becomes an empty string, not a formatted zero.
                    if (on.isEmpty()) null
                    else ChoiceOption(on, opt.decimalOrNull("Price")?.takeIf { p -> p.signum() > 0 }
                        ?.let(SignUpRules::formatPrice).orEmpty())
                }?.take(8).orEmpty()
                val name = c.text("Name").trim()
                // A group with a blank name, or whose options all had blank names, becomes null,
                // and mapIndexedNotNull drops it.
                if (name.isEmpty() || opts.isEmpty()) null
                else {
                    // The Kind match ignores case. Any other value, or no value, falls back to
                    // One.
                    val kind = if (c.optString("Kind").equals(ChoiceKind.Many.wire, true))
                        ChoiceKind.Many else ChoiceKind.One
                    ChoiceGroup(
                        key = "starter-$index-$i",
                        name = name,
                        kind = kind,
                        // Single-choice groups default to required.
                        required = c.optBoolean("Required", kind == ChoiceKind.One),
                        options = opts,
                    )
                }
            } ?: emptyList(),
        )
    }
}
