/*
 * Names nine paper sizes, each bound to a fixed CsEnum integer cs from 0 to 8.
 */
package com.garnevel.core.model

enum class PaperSize(override val cs: Int) : CsEnum { A4(0), A5(1), A6(2), UsLetter(3), Thermal80(4), Thermal76(5), Thermal57(6), Thermal40(7), Thermal30(8) }
