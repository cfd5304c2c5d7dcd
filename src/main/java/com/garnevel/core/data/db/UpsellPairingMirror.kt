/*
 * Holds one UpsellPairingMirror row: id, JSON text and active flag.
 */
package com.garnevel.core.data.db

data class UpsellPairingMirror(
  val upsellPairingId: String,
  val json: String,
  val isActive: Long,
)
