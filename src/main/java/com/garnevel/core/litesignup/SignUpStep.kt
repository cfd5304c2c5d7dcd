/*
 * Each screen of the setup tour is an enum constant, so ordinal follows declaration order from
 * Welcome through Finish.
 */
package com.garnevel.core.litesignup

/** The setup tour's steps, in order. */
enum class SignUpStep {
    Welcome, Kind, ShopTypes, Contact, Code, Eula,
    Shop, Logo, FitLogo, Serve, Owner,
    RetailType, Menu,
    Starter,
    Scan, NoCredit, Prices, Choices, SharedChoices, Sets, Pickup, MrSets, Window, Upload, Review, GoLive, Hours,
    PayQr,
    ConfirmQr,
    Live,
    Finish,
}
