package com.garnevel.shelf.domain

/** Verdicts for a scanned code. [WrongProduct] is a known, different product;
 * [NotKnown] is an unrecognized code. */
sealed interface ScanCheck {
    data class ProductMatch(val code: String) : ScanCheck
    /**
     * Holds the scanned product's name, not its code; unrecognized codes stay raw in NotKnown.
     */
    data class WrongProduct(val scannedName: String, val taskProduct: String) : ScanCheck
    data class NotKnown(val code: String) : ScanCheck
    data class NeedLocation(val expected: String) : ScanCheck
    data class WrongLocation(val scanned: String, val expected: String) : ScanCheck
    data class LocationMatch(val code: String) : ScanCheck
    data class Duplicate(val code: String) : ScanCheck
}
