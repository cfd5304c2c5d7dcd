package com.garnevel.core.liteonline.payments

/**
 * Why something went wrong, as a symbol rather than a sentence.
 */
enum class PaymentsProblem {
    /**
     * Network is used for I/O failures. Server is the fallback for any reason not recognised.
     */
    Network,
    Server,
    NotDevice,
    QrRequired,
    NeedsRiders,
    BankAccountNumber,
    NotPaymentQr,
    QrNotFound,
    NotAnImage,
    Phone,
    RiderNotFound,
    TooManyRiders,
}
