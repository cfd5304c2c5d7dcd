/*
 * Names the two kinds of choice group, each with its wire text.
 */
package com.garnevel.core.litesignup

/**
 * Each wire value matches its constant's name.
 */
enum class ChoiceKind(val wire: String) { One("One"), Many("Many") }
