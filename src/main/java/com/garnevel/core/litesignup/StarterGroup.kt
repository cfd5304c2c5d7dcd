package com.garnevel.core.litesignup

/** One starter-menu category as [StarterJson] parses it. */
data class StarterGroup(val name: String, val items: List<StarterItem>)
