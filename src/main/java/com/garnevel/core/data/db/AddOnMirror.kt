/*
 * Row of the AddOnMirror table: an add-on id, its JSON and an optional code.
 */
package com.garnevel.core.data.db

data class AddOnMirror (
  val addOnId: String,
  val json: String,
  val code: String?
)
