package com.garnevel.core.fnbui

/**
 * Localized strings for the kitchen-routing printer console, supplied by the host.
 *
 * [testPrintOk]/[testPrintFailed] are optional and default to blank.
 */
data class KitchenRoutingLabels(
    val title: String,
    val intro: String,
    val printersHeading: String,
    val stationsHeading: String,
    val printsOnHeading: String,
    val receiptPrinter: String,
    val receiptPrinterHint: String,
    val receiptPrinterUnavailable: String,
    val addPrinter: String,
    val testPrint: String,
    val remove: String,
    val dontPrint: String,
    val save: String,
    val cancel: String,
    val sharedBy: (otherStation: String, count: Int) -> String,
    val chitPerStation: String,
    val oneCombinedChit: String,
    val untaggedHeading: String,
    val untaggedHint: String,
    val noKitchens: String,
    val printerName: String,
    val networkAddress: String,
    val bluetoothPrinter: String,
    val builtInPrinter: String,
    val paperWidth: String,
    val paperWidthCustom: (columns: Int) -> String,
    val done: String,
    val testPrintOk: String = "",
    val testPrintFailed: String = "",
)
