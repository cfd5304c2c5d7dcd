package com.garnevel.core.model

/** Status of a gift collection record. */
enum class GiftCollectionStatus(override val cs: Int) : CsEnum {
    /** Gift issued but customer has not yet collected. */
    Pending(0),
    /** Gift physically handed to the customer. */
    Collected(1),
    /** Gift expired before collection. */
    Expired(2),
}
