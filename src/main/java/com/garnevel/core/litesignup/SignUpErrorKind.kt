/*
 * Lists the sign-up problems that a SignUpError names through its kind field, where they are
 * paired with an optional detail string.
 */
package com.garnevel.core.litesignup

/** Which sign-up problem occurred. */
enum class SignUpErrorKind {
    /**
     * The constants carry no data of their own, so any extra text about a problem travels in
     * SignUpError.detail.
     */
    Network, Server, TooMany, PhoneInvalid, EmailInvalid, CodeWrong, CodeExpired, NameMissing,
    PinMissing,
    PinWeak,
    AddressMissing,
    TaxNoMissing, SessionExpired, ReaderUnavailable, ReaderEmpty,
    PriceMissing,
    NothingSelected, ProvisionFailed, PhotoUnreadable,
    ChoiceIncomplete,
    QrNotPayment,
    ChoiceDuplicate,
    TooManyShops,
    GoogleUnavailable,
    GoogleRefused,
    GoogleNoAccount,
    CountryMissing,
    CountryMismatch,
    BarcodeUnreadable,
    CreditNotYet,
    PickupOrDelivery,
    Hours,
    FileType,
    FileTooBig,
    QrRequired,
    QrNotFound,
    NeedsRiders,
    BankAccountNumber,
    ShopTypesRequired,
    ShopTypesLimit,
    ShopTypesUnavailable,
    ShopTypesDuplicate,
}
