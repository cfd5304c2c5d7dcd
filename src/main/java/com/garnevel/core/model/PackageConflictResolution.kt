/*
 * Ways a package conflict is settled, each with a fixed CsEnum code.
 */
package com.garnevel.core.model

enum class PackageConflictResolution(override val cs: Int) : CsEnum {
    None(0), Billed(1), NextPackage(2), Goodwill(3)
}
