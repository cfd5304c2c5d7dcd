package com.garnevel.core.model

/** A pass-through supplier account is either prepaid or credit. */
enum class PassThroughAccountMode(override val cs: Int) : CsEnum { Prepaid(0), Credit(1) }
