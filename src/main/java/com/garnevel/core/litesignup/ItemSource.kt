package com.garnevel.core.litesignup

/**
 * How an item entered the draft menu.
 */
enum class ItemSource { Barcode, Starter, Upload, Photo }
