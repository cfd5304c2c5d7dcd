/*
 * Holds an Int created value together with the list of saved items.
 */
package com.garnevel.core.litesignup

data class SavedMenu(val created: Int, val items: List<SavedItem>)
