package com.garnevel.core.model

/** Enum identified by an integer [cs] code. */
interface CsEnum {
    /**
     * Nothing here makes the integer codes distinct across an enum's constants.
     */
    val cs: Int
}
