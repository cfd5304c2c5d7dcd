package com.garnevel.core.liteonline

/** What kind of failure an online-shop call ended in; [errorText] words each one. */
enum class OnlineErrorKind {
    SessionExpired,
    Restricted,
    Details,
    OwnerPin,
    Hours,
    Photo,
    ShopName,
    NotFound,
    Network,
    NoPrice,
    Server,
}
