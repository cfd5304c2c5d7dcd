/*
 * Names six package wallet entry kinds, each bound to a fixed CsEnum integer cs from 0 to 5.
 */
package com.garnevel.core.model

enum class PackageWalletEntryKind(override val cs: Int) : CsEnum { Issued(0), Redeemed(1), Restored(2), Adjusted(3), Refunded(4), Extended(5) }
