/*
 * Converts between JSON arrays and SharedGroup and SharedOption lists, in two shapes. parseRead
 * and parseOptions read an incoming shape. They drop entries with no name or no options, trim
 * names and cap them at 40 characters, and pass each group through SharedChoices.normalize.
 * saveJson writes a compact group with numeric prices. encode extends saveJson with AppliesTo,
 * Dishes and the price text, and decode reads encode's output back. parseSizes separately reads
 * name and price pairs.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.decimalOrNull
import com.garnevel.core.liteonline.objects
import com.garnevel.core.liteonline.text
import com.garnevel.core.liteonline.textOrNull
import com.garnevel.core.litechoices.GroupKind
import com.garnevel.core.litechoices.SharedChoices
import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.litechoices.SharedOption
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

object SharedGroupJson {

    internal inline fun parseRead(array: JSONArray?, newKey: () -> String): List<SharedGroup> {
        val objects = array?.objects() ?: return emptyList()
        return objects.mapNotNull { object_ ->
            val name = object_.text("Name").trim()
            if (name.isEmpty()) return@mapNotNull null
            val options = parseOptions(object_.optJSONArray("Options"))
            if (options.isEmpty()) return@mapNotNull null
            val kind = GroupKind.of(object_.textOrNull("Kind"))
            // The key comes from "Key", then "GroupId", then newKey(). newKey is therefore called
            // only for groups that have neither field and that passed the name and options checks.
            val key = object_.textOrNull("Key") ?: object_.textOrNull("GroupId") ?: newKey()
            // Min and Max default by kind when they are absent. A One group gets 1 and 1. Any
            // other group gets 0 and the option count, so three options give min 0 and max 3.
            SharedChoices.normalize(
                SharedGroup(
                    key = key,
                    name = name.take(40),
                    kind = kind,
                    min = if (object_.has("Min")) object_.optInt("Min", 0)
                    else if (kind == GroupKind.One) 1 else 0,
                    max = if (object_.has("Max")) object_.optInt("Max", 1)
                    else if (kind == GroupKind.One) 1 else options.size,
                    options = options,
                    appliesTo = object_.optJSONArray("AppliesTo")?.strings() ?: emptyList(),
                    fromMenu = object_.optBoolean("FromMenu", true),
                )
            )
        }
    }

    /**
     * Blanks the price text when the price is missing, zero or negative, or when the option is
     * included. For example, an included option priced 2.5 gets empty price text.
     */
    fun parseOptions(array: JSONArray?): List<SharedOption> {
        val parsed = array?.objects()?.mapNotNull { object_ ->
            val name = object_.text("Name").trim()
            if (name.isEmpty()) return@mapNotNull null
            val included = object_.optBoolean("Included", false)
            val price = object_.decimalOrNull("Price")
                ?.takeIf { it.signum() > 0 && !included }
            SharedOption(
                name = name.take(40),
                priceText = price?.let(SharedChoices::formatPrice) ?: "",
                included = included,
            )
        } ?: emptyList()
        // Keeps the first option for each SharedChoices.nameKey. The dedup runs before take(30),
        // so duplicates do not use up the 30 slots.
        val seen = HashSet<String>()
        return parsed
            .filter { seen.add(SharedChoices.nameKey(it.name)) }
            .take(30)
    }

    fun parseSizes(array: JSONArray?): List<Pair<String, BigDecimal>> =
        array?.objects()?.mapNotNull { object_ ->
            val name = object_.text("Name").trim()
            val price = object_.decimalOrNull("Price")
            // A zero price is kept here, unlike in parseOptions. Only a blank name, a missing
            // price or a negative price drops the pair.
            if (name.isEmpty() || price == null || price.signum() < 0) {
                null
            } else {
                name to price
            }
        } ?: emptyList()

    /** This group as JSON, without its scope and dish assignments. */
    fun saveJson(g: SharedGroup): JSONObject = JSONObject()
        .put("Key", g.key)
        .put("Name", g.name.trim())
        .put("Kind", g.kind.wire)
        .put("Min", g.min)
        .put("Max", g.max)
        .put("FromMenu", g.fromMenu)
        .put(
            "Options",
            JSONArray().apply {
                // Writes namedOptions with a Double price, so the price text is not preserved in
                // this shape.
                for (option in g.namedOptions) {
                    put(
                        JSONObject().put("Name", option.name.trim())
                            .put("Price", option.price.toDouble())
                            .put("Included", option.included)
                    )
                }
            },
        )

    /**
     * Like [saveJson], but also keeps the scope and dish assignments, and the
     * options with their price text as given.
     */
    fun encode(groups: List<SharedGroup>): JSONArray = JSONArray().apply {
        for (group in groups) {
            // Putting "Options" again on saveJson's object replaces its numeric-price array with
            // one built from all options and their PriceText.
            put(
                saveJson(group)
                    .put("AppliesTo", JSONArray(group.appliesTo))
                    .put("Dishes", JSONArray(group.dishKeys.toList()))
                    .put(
                        "Options",
                        JSONArray().apply {
                            for (option in group.options) {
                                put(
                                    JSONObject()
                                        .put("Name", option.name)
                                        .put("PriceText", option.priceText)
                                        .put("Included", option.included)
                                )
                            }
                        },
                    )
            )
        }
    }

    /** Inverse of [encode]. Groups with a blank key are dropped. */
    fun decode(array: JSONArray?): List<SharedGroup> =
        array?.objects()?.map { object_ ->
            SharedGroup(
                key = object_.text("Key"),
                name = object_.text("Name"),
                kind = GroupKind.of(object_.textOrNull("Kind")),
                min = object_.optInt("Min", 0),
                max = object_.optInt("Max", 1),
                options = object_.optJSONArray("Options")?.objects()
                    ?.map {
                        // Names and price text are taken as stored, without trimming, capping or
                        // normalize. FromMenu also defaults to false here, while parseRead
                        // defaults it to true.
                        SharedOption(
                            name = it.text("Name"),
                            priceText = it.text("PriceText"),
                            included = it.optBoolean("Included", false),
                        )
                    } ?: emptyList(),
                appliesTo = object_.optJSONArray("AppliesTo")?.strings() ?: emptyList(),
                fromMenu = object_.optBoolean("FromMenu", false),
                dishKeys = object_.optJSONArray("Dishes")?.strings()?.toSet() ?: emptySet(),
            )
        }
            ?.filterNot { it.key.isBlank() }
            ?: emptyList()
}
