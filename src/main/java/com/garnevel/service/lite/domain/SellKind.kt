/*
 * Classifies each sellable item as a service, package or goods.
 */
package com.garnevel.service.lite.domain

/**
 * Only Service gets SellItem's 30-minute default duration.
 */
enum class SellKind { Service, Package, Goods }
