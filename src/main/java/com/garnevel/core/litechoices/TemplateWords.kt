/*
 * Pairs five categories (size, milk, hot or iced, ice, sweetness) each with one string and a list
 * of option strings.
 */
package com.garnevel.core.litechoices

data class TemplateWords(
    val size: String,
    val sizeOptions: List<String>,
    val milk: String,
    val milkOptions: List<String>,
    val hotIced: String,
    val hotIcedOptions: List<String>,
    val ice: String,
    val iceOptions: List<String>,
    val sweetness: String,
    val sweetnessOptions: List<String>,
)
