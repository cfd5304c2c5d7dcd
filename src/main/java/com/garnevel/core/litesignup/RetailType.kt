/*
 * Lists retail types, each with a wire string equal to its constant's name.
 */
package com.garnevel.core.litesignup

enum class RetailType(val wire: String) {
  Grocery("Grocery"), MiniMart("MiniMart"), Hardware("Hardware"), Other("Other")
}
