package com.garnevel.core.litechoices

/** A ready-made pick the page offers. */
enum class ChoiceTemplate { Size, Milk, HotIced, Ice, Sweetness, Custom }
