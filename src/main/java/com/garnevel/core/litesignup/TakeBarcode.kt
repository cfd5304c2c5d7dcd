package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Read a barcode from a photo and open the dish sheet: the draft item that
 * already has this barcode, or a new one ([dishSheet] = "new") carrying it.
 */
internal suspend fun takeBarcode(
    context: Context,
    uri: Uri,
    vm: SignUpViewModel,
    sheetBarcode: MutableState<String?>,
    dishSheet: MutableState<String?>,
) {
    val text = readBarcode(context, uri)
    if (text == null) {
        vm.onBarcodeUnreadable()
        return
    }
    // Clears any earlier error once a barcode is read.
    vm.dismissError()
    val existing = vm.draftWithBarcode(text)
    // A matching draft opens by its key without a carried barcode; otherwise the sheet opens as
    // "new" with the text.
    sheetBarcode.value = if (existing != null) null else text
    dishSheet.value = existing?.key ?: "new"
}
