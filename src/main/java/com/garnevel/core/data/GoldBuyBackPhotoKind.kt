package com.garnevel.core.data

// The kinds of photo a buy-back can carry.
enum class GoldBuyBackPhotoKind { SellerId, Item }
