package com.garnevel.core.model

/** Making-charge mode with its numeric code. */
enum class MakingChargeMode(override val cs: Int) : CsEnum { PerGram(0), Flat(1) }
