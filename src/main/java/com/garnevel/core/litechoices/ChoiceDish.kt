package com.garnevel.core.litechoices

/** One dish as the page sees it, with its section. */
data class ChoiceDish(val key: String, val name: String, val section: String)
