/*
 * Package lifecycle states, each mapped to a fixed CsEnum integer code.
 */
package com.garnevel.core.model

enum class PackageStatus(override val cs: Int) : CsEnum { Active(0), Exhausted(1), Expired(2), Cancelled(3) }
