package com.garnevel.core.model

/** 0=New, 1=Open, 2=Closed. */
enum class SalesTillStatus(override val cs: Int) : CsEnum {
    /**
     * These cs codes match the doc comment above; change both together.
     */
    New(0), Open(1), Closed(2);
}
