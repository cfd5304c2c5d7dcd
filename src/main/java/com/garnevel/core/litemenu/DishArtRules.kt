package com.garnevel.core.litemenu

import java.util.Locale

/**
 * Which [DishKind] a tile draws, read from what the dish and its category are called (Malay and English
 * mixed), and which background tone it wears.
 */
object DishArtRules {

    /** The kind a dish's name suggests. The first list with a match wins. */
    fun kindOf(name: String, category: String?): DishKind {
        // Padding both ends lets edge tokens such as "mi " match at the start or end of the text.
        // A null category adds only a space, so "Mi Goreng" becomes " mi goreng  ".
        val q = " ${"${name} ${category.orEmpty()}".lowercase()} "
        // Order decides ties: "kopi roti set" hits both drink and bread and comes back Drink.
        if (drink.any { it in q }) return DishKind.Drink
        if (noodles.any { it in q }) return DishKind.Noodles
        if (rice.any { it in q }) return DishKind.Rice
        if (bread.any { it in q }) return DishKind.Bread
        return DishKind.Plate
    }

    /**
     * The kind of a retail ITEM rather than a dish: a bottle, a carton, or a packet for anything else.
     */
    fun itemKindOf(name: String, category: String?): DishKind {
        val q = " ${"${name} ${category.orEmpty()}".lowercase()} "
        // Bottle wins over carton, so "milk powder" is a Bottle, not a Carton.
        if (bottle.any { it in q }) return DishKind.Bottle
        if (carton.any { it in q }) return DishKind.Carton
        return DishKind.Packet
    }

    /** Deterministic index into [TONES] from the trimmed, lowercased name. */
    fun toneIndex(name: String): Int {
        // hashCode can be negative, and Kotlin's % keeps the sign, so m lies in -4..4 before the
        // correction; h = -7 gives m = -2, then index 3.
        val h = name.trim().lowercase().hashCode()
        val m = h % TONES.size
        return if (m < 0) m + TONES.size else m
    }

    // Lowercased-contains probes, Malay + English mixed. Lists are checked in order, and the query is padded
    // with spaces so tokens with a leading or trailing space ("air ", "mi ") only match at a word edge.
    private val drink = listOf("teh", "tea", "kopi", "coffee", "latte", "milo", "air ", "juice", "jus", "drink", "minum",
        "soda", "sirap", "bandung", "cha ", "water", "smoothie", "shake", "lassi", "cendol")
    private val noodles = listOf("mee", "mi ", "noodle", "kuey", "kway", "laksa", "pho", "ramen", "udon", "bihun", "meehoon", "pad thai", "kuay", "spaghetti", "pasta")
    private val rice = listOf("nasi", "rice", "khao", "biryani", "briyani", "congee", "bubur", "fried rice", "kerabu", "lemak")
    private val bread = listOf("roti", "bread", "toast", "bun", "pau", "cake", "kuih", "kueh", "murtabak", "pratha", "canai")
    /**
     * " air " needs a space on both sides, so it matches only the whole word "air".
     */
    private val bottle = listOf(" air ", "water", "drink", "minum", "soda", "cola", "juice", "jus", "milk", "susu", "oil", "minyak", "sauce", "sos", "kicap", "shampoo", "syampu", "bottle", "botol", "tea", "teh", "kopi", "coffee")
    private val carton = listOf("box", "kotak", "sabun", "soap", "tissue", "tisu", "ubat", "toothpaste", "gigi", "detergent", "powder", "serbuk", "cereal", "biscuit", "biskut", "carton")

    /** Five pale tile background colours, as ARGB. */
    val TONES = longArrayOf(0xFFDCE7FBL, 0xFFFFF1D6L, 0xFFFDE3DCL, 0xFFECE4FAL, 0xFFD5F0F3L)
}
