package com.garnevel.feature.checkout

/**
 * Age classification for tyre stock by production date. Tyres without (or
 * with a future) production date cannot be aged and are [Unknown].
 */
enum class TyreStockAge { Fresh, Aged, Unknown }
