package com.garnevel.core.litechoices

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The pure rules for shared option groups: plain functions over plain values,
 * with no Android and no database.
 */
object SharedChoices {

    /** The most options a group keeps when menus are merged into it. */
    const val MAX_OPTIONS = 30

    /** A group on every dish of the menu. */
    const val ALL_SECTIONS = "*"

    /** Compare names the way the people compare them: case and spaces do not matter. */
    fun nameKey(s: String): String = s.trim().replace(Regex("\\s+"), " ").lowercase()

    // ---- prices ---------------------------------------------------------

    /** A price the people type, or null when it is not one or is negative. */
    fun parsePrice(text: String): BigDecimal? {
        // A comma is read as a thousands separator, so "+1,250.00" parses as 1250.00.
        val t = text.trim().removePrefix("+").replace(",", "").trim()
        if (t.isEmpty()) return null
        // Text BigDecimal cannot read throws, and runCatching turns that into null; zero is
        // accepted, negatives are not.
        return runCatching { BigDecimal(t) }.getOrNull()?.takeIf { it.signum() >= 0 }
    }

    /** "1.50" with two decimals, and "" for free, so a field stays tidy. */
    fun formatPrice(p: BigDecimal): String = when {
        // Zero gives an empty field. HALF_UP rounds 1.005 to "1.01".
        p.signum() <= 0 -> ""
        else -> p.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    // ---- a group, made coherent -------------------------------------------

    /**
     * Make a group coherent after the people edit it: a one-pick group is a
     * radio question, a may-pick group can never have more picks than it has
     * options, and nothing goes below zero.
     */
    fun normalize(g: SharedGroup): SharedGroup {
        // Raising the count to at least 1 keeps coerceIn(1, count) from getting an empty range,
        // which would throw when a group has no named options.
        val count = g.namedOptions.size.coerceAtLeast(1)
        return when (g.kind) {
            GroupKind.One -> g.copy(
                min = g.min.coerceIn(0, 1),
                max = 1,
            )
            GroupKind.Many -> {
                // Example: max 5 with 3 options becomes 3; max 0 becomes 1.
                val max = g.max.coerceIn(1, count)
                g.copy(
                    min = g.min.coerceIn(0, max),
                    max = max,
                )
            }
        }
    }

    /**
     * Can this group be saved the way it stands? Null when it can, otherwise
     * the first problem found.
     */
    fun problem(g: SharedGroup, others: List<SharedGroup> = emptyList()): GroupProblem? {
        if (g.name.isBlank()) return GroupProblem.NameMissing
        val options = g.namedOptions
        if (options.isEmpty()) return GroupProblem.NoOptions
        val names = options.map { nameKey(it.name) }
        if (names.toSet().size != options.size) return GroupProblem.DuplicateOption
        // Skipping the same key lets a group be saved again without clashing with its own stored
        // copy.
        if (others.any { it.key != g.key && nameKey(it.name) == nameKey(g.name) }) {
            return GroupProblem.NameTaken
        }
        // These rules match what normalize produces, so a normalized group with unique named
        // options passes this check.
        val coherent = g.min >= 0 && g.max >= 1 && g.min <= g.max &&
            (g.kind != GroupKind.Many || g.max <= options.size) &&
            (g.kind != GroupKind.One || g.max == 1)
        if (!coherent) return GroupProblem.RangeWrong
        return null
    }

    /** How many picks the group allows. */
    fun range(g: SharedGroup): PickRange = when {
        g.kind == GroupKind.One && g.min >= 1 -> PickRange.OneOf(g.namedOptions.size)
        g.kind == GroupKind.One -> PickRange.OneOptional
        // min <= 0 is tested before min == max, so a group with min 0 is always UpTo.
        g.min <= 0 -> PickRange.UpTo(g.max)
        g.min == g.max -> PickRange.Exactly(g.max)
        else -> PickRange.Between(g.min, g.max)
    }

    // ---- assignment -------------------------------------------------------

    /**
     * The dishes a list of assigned sections reaches right now. [ALL_SECTIONS]
     * reaches every dish given.
     */
    fun matching(appliesTo: List<String>, dishes: List<ChoiceDish>): Set<String> {
        // "*" anywhere in the list wins over every other entry.
        if (appliesTo.any { it.trim() == ALL_SECTIONS }) return dishes.map { it.key }.toSet()
        // Blank entries are ignored; a list with nothing else reaches no dish.
        val want = appliesTo.map { nameKey(it) }.filter { it.isNotEmpty() }.toSet()
        if (want.isEmpty()) return emptySet()
        return dishes.filter { nameKey(it.section) in want }.map { it.key }.toSet()
    }

    /** Assign a group: keep the dishes it has, add the dishes that match now. */
    fun assign(g: SharedGroup, dishes: List<ChoiceDish>): SharedGroup =
        g.copy(dishKeys = g.dishKeys + matching(g.appliesTo, dishes))

    /** New dishes join every group whose sections they match. */
    fun withNewDishes(groups: List<SharedGroup>, newDishes: List<ChoiceDish>): List<SharedGroup> =
        groups.map { g -> g.copy(dishKeys = g.dishKeys + matching(g.appliesTo, newDishes)) }

    /** Drop dishes that left the menu from every group, so no ghost keys build up. */
    fun withoutDishes(groups: List<SharedGroup>, keys: Set<String>): List<SharedGroup> {
        if (keys.isEmpty()) return groups
        return groups.map { it.copy(dishKeys = it.dishKeys - keys) }
    }

    // ---- taking a scanned menu in -------------------------------------------

    /**
     * Incoming groups are added, or join the existing group of the same name,
     * so that a menu taken in again does not build up groups that all say the
     * same thing.
     */
    fun merge(existing: List<SharedGroup>, incoming: List<SharedGroup>): List<SharedGroup> {
        val out = existing.toMutableList()
        incoming.forEach { g ->
            val at = out.indexOfFirst { nameKey(it.name) == nameKey(g.name) }
            if (at < 0) {
                out.add(g)
            } else {
                val base = out[at]
                val seen = base.options.map { nameKey(it.name) }.toMutableSet()
                // seen.add returns false for a name already present, so this drops options the
                // base already has and repeats within the incoming group itself.
                val added = g.options.filter { seen.add(nameKey(it.name)) }
                // The merged range widens (smaller min, larger max) and normalize then clamps it;
                // the base group's kind is kept. take keeps the base options first, so incoming
                // extras past MAX_OPTIONS are dropped.
                out[at] = normalize(
                    base.copy(
                        min = minOf(base.min, g.min),
                        max = maxOf(base.max, g.max),
                        options = (base.options + added).take(MAX_OPTIONS),
                        appliesTo = (base.appliesTo + g.appliesTo).distinctBy { nameKey(it) },
                        fromMenu = base.fromMenu || g.fromMenu,
                        dishKeys = base.dishKeys + g.dishKeys,
                    ),
                )
            }
        }
        // Existing groups keep their order; new ones follow in incoming order.
        return out
    }

    // ---- dish shortcut -----------------------------------------------------

    /** The dishes grouped by section, with how many of each the group reaches. */
    fun sections(g: SharedGroup, dishes: List<ChoiceDish>): List<SectionUse> =
        dishes.groupBy { it.section.trim() }.map { (section, list) ->
            SectionUse(section, list, list.count { it.key in g.dishKeys })
        }

    /** Mark everything in a section at once: the shortcut for a real menu. */
    fun setSection(g: SharedGroup, dishes: List<ChoiceDish>, section: String, on: Boolean): SharedGroup {
        // Sections are compared by nameKey, so "Hot Drinks" and "hot  drinks" are one section.
        // Turning off removes only this section's dishes.
        val keys = dishes.filter { nameKey(it.section) == nameKey(section) }.map { it.key }.toSet()
        val next = if (on) g.dishKeys + keys else g.dishKeys - keys
        return g.copy(dishKeys = next)
    }

    /** Change one dish. */
    fun toggleDish(g: SharedGroup, key: String): SharedGroup = g.copy(
        dishKeys = if (key in g.dishKeys) g.dishKeys - key else g.dishKeys + key,
    )

    // ---- one group, one dish -----------------------------------------------

    /**
     * The groups at least half of a section already wears. The dishes that do
     * not wear them are exactly the difference a person would want to name.
     */
    fun sectionGroups(groups: List<SharedGroup>, sectionKeys: Collection<String>): List<SharedGroup> =
        if (sectionKeys.isEmpty()) {
            emptyList()
        } else {
            groups.filter { g ->
                val worn = sectionKeys.count { it in g.dishKeys }
                // Exactly half counts: 2 of 4 dishes qualifies, 1 of 3 does not.
                worn > 0 && worn * 2 >= sectionKeys.size
            }
        }

    /**
     * What makes this dish different from the rest of its section: groups it
     * has and they do not, and groups they have and it does not.
     */
    fun differences(groups: List<SharedGroup>, sectionKeys: Collection<String>, dishKey: String): List<DishDifference> {
        val base = sectionGroups(groups, sectionKeys).map { it.key }.toSet()
        return groups.mapNotNull { g ->
            val on = dishKey in g.dishKeys
            when {
                // The flag is true when the dish wears a group its section mostly lacks, false
                // when it lacks one the section mostly wears.
                g.key in base && !on -> DishDifference(g, false)
                g.key !in base && on -> DishDifference(g, true)
                else -> null
            }
        }
    }

    /** The groups this dish is assigned to. */
    fun groupsOf(groups: List<SharedGroup>, dishKey: String): List<SharedGroup> =
        groups.filter { dishKey in it.dishKeys }

    // ---- summaries the UI and the ticket need --------------------------------

    /** "Add-ons imported from menu" counts the real add-ons, not the groups. */
    fun addOnsFromMenu(groups: List<SharedGroup>): Int =
        groups.filter { it.fromMenu && it.kind == GroupKind.Many }.sumOf { it.namedOptions.size }

    /**
     * Counts every many-pick group, imported or not.
     */
    fun addOnCount(groups: List<SharedGroup>): Int =
        groups.filter { it.kind == GroupKind.Many }.sumOf { it.namedOptions.size }

    /** The one-choice groups, for the summary at the top of the screen. */
    fun choiceCount(groups: List<SharedGroup>): Int = groups.count { it.kind == GroupKind.One }

    // ---- usage ---------------------------------------------------------------

    fun usedSections(g: SharedGroup, dishes: List<ChoiceDish>): List<String> =
        sections(g, dishes).filter { it.on && it.section.isNotEmpty() }.map { it.section }

    /**
     * Keys in dishKeys that are not among the given dishes are not counted.
     */
    fun usedBy(g: SharedGroup, dishes: List<ChoiceDish>): Int =
        dishes.count { it.key in g.dishKeys }

    // ---- one choice of template ----------------------------------------------

    private fun templateOne(key: String, name: String, options: List<String>, on: Boolean = true): SharedGroup =
        SharedGroup(
            key = key, name = name, kind = GroupKind.One, min = if (on) 1 else 0, max = 1,
            options = options.map { SharedOption(it) },
        )

    /**
     * A suggested group in the words of the till's own language, applied to
     * every section and so to every dish given.
     */
    fun template(t: ChoiceTemplate, words: TemplateWords, key: String, dishes: List<ChoiceDish>): SharedGroup {
        val g = when (t) {
            ChoiceTemplate.Size -> templateOne(key, words.size, words.sizeOptions)
            // Milk alone starts optional (min 0); the other templates require one pick.
            ChoiceTemplate.Milk -> templateOne(key, words.milk, words.milkOptions, on = false)
            ChoiceTemplate.HotIced -> templateOne(key, words.hotIced, words.hotIcedOptions)
            ChoiceTemplate.Ice -> templateOne(key, words.ice, words.iceOptions)
            ChoiceTemplate.Sweetness -> templateOne(key, words.sweetness, words.sweetnessOptions)
            // Custom starts with a blank name and one blank option, so problem reports NameMissing
            // until it is filled in.
            ChoiceTemplate.Custom -> SharedGroup(
                key = key, name = "", kind = GroupKind.Many, min = 0, max = 1,
                options = listOf(SharedOption("")),
            )
        }
        // This replaces any dish keys with every dish given.
        return g.copy(appliesTo = listOf(ALL_SECTIONS), dishKeys = dishes.map { it.key }.toSet())
    }

    /** The name a template gives its group, for checking against the groups already made. */
    fun templateName(t: ChoiceTemplate, words: TemplateWords): String? = when (t) {
        ChoiceTemplate.Size -> words.size
        ChoiceTemplate.Milk -> words.milk
        ChoiceTemplate.HotIced -> words.hotIced
        ChoiceTemplate.Ice -> words.ice
        ChoiceTemplate.Sweetness -> words.sweetness
        ChoiceTemplate.Custom -> null
    }

    /**
     * Which suggestions to offer: none whose name a group already has. Custom
     * is always offered.
     */
    fun offeredTemplates(groups: List<SharedGroup>, words: TemplateWords): List<ChoiceTemplate> {
        val have = groups.map { nameKey(it.name) }.toSet()
        return ChoiceTemplate.entries.filter { t ->
            val name = templateName(t, words)
            // Custom has no name, so it is always offered.
            name == null || nameKey(name) !in have
        }
    }

    /**
     * Named sizes with prices turned into a size choice: the cheapest price
     * becomes the base and every size pays only the difference. Null when
     * fewer than two distinct named sizes are given.
     */
    fun sizesToChoice(sizes: List<Pair<String, BigDecimal>>): Pair<BigDecimal, List<SharedOption>>? {
        // Blank names are dropped, and for names equal under nameKey only the first and its price
        // count.
        val clean = sizes.filter { it.first.isNotBlank() }.distinctBy { nameKey(it.first) }
        if (clean.size < 2) return null
        // Example: Small 3.00 and Large 4.20 give base 3.00, Small "" and Large "1.20"; the
        // cheapest size always formats to "".
        val base = clean.minOf { it.second }
        val options = clean.map { (name, price) ->
            SharedOption(name.trim(), formatPrice(price.subtract(base)))
        }
        return Pair(base, options)
    }
}
