/*
 * Batch states, each carrying a fixed CsEnum integer code from 0 to 3.
 */
package com.garnevel.core.model

enum class BatchStatus(override val cs: Int) : CsEnum {
    Active(0),
    Quarantined(1),
    Expired(2),
    Recalled(3),
}
