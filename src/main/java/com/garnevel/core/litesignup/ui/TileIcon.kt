/*
 * The six tile icon kinds, each with a fixed ordinal set by declaration order.
 */
package com.garnevel.core.litesignup.ui

enum class TileIcon { Photo, Starter, Type, Barcode, Upload, ListPhoto }
