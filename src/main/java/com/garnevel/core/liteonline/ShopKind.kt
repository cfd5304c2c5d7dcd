/*
 * Two shop categories, distinguishing food-and-beverage shops from retail ones.
 */
package com.garnevel.core.liteonline

public enum class ShopKind { Fnb, Retail }
